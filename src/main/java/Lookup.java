/*
 * Looks up a word in a dictionary split into resource files keyed by the word's first two
 * characters, running on its own thread. run calls findTranslation, which opens the matching
 * resource, reads it line by line through readLine, compares each keyword with the normalized word
 * and advances the owner's progress bar as characters are consumed. When the owner sets
 * needsConvert, keywords and results pass through decodeCp1251 and lowerCyrillic. The owner's
 * progress, similarWords, collectSimilar and cancelled fields are read and written from this
 * thread, and the result goes back through showResult.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

//--------------------------------------------------------------------------------------
// Lookup class
//--------------------------------------------------------------------------------------

final class Lookup extends Thread
{
private Translator owner;
private String word;
/**
 * Characters consumed so far across all readLine calls, counting each newline and the final
 * end-of-stream read; findTranslation compares it with its progress thresholds.
 */
private int readCount;

Lookup(Translator owner, String word)
{
  super();
  this.owner = owner;
  this.word = word;
  readCount = 0;
}

public void
run()
{
  String result = findTranslation(word);
  try
  {
  // fill the rest of the progress bar
  int i = owner.progress.getValue();
  // A null result means the lookup was cancelled, so the bar is left alone; otherwise it is
  // stepped up to 9 with short pauses before the result is shown.
  while (i < 10 && result != null)
  {
    owner.progress.setValue(i);
    Thread.sleep(50);
    i++;
  }
  } catch (InterruptedException ex) {}
  owner.showResult(result,true);
}

//--------------------------------------------------------------------------------------
// reads one line of the dictionary file, counting the characters read
//--------------------------------------------------------------------------------------

private String
readLine(InputStreamReader reader)
{
  String result = null;
  StringBuffer sb = new StringBuffer(128);
  try
  {
    int i = reader.read();
    readCount++;
    // The newline itself is not stored, so an empty line returns null just like end of stream, and
    // findTranslation stops reading at a blank line.
    while (i != -1 && i != '\n')
    {
      sb.append((char)i);
      i = reader.read();
      readCount++;
    }
  } catch (IOException ex) { System.exit(1); }
  if ( sb.length() > 0 ) result = sb.toString();
  return result;
}

private String
findTranslation(String word)
{
  String result = Translator.HINT;
  int dictFileSize = 0, dictFileLoadedCount = 0;
  String wordLowerTrimmed = word.trim().toLowerCase();
  if ( owner.needsConvert ) wordLowerTrimmed = lowerCyrillic(wordLowerTrimmed);
  // Only the first two characters choose the file: "ab" becomes "/data/9798" through toCodes, and
  // a one-letter word "a" uses "/data/97".
  String wordParts = (wordLowerTrimmed.length() > 1) ? wordLowerTrimmed.substring(0,2) : wordLowerTrimmed;
  String dictFileName = "/data/"+toCodes(wordParts);
  InputStream dfStream = getClass().getResourceAsStream(dictFileName);
  if ( dfStream == null ) return result;
  try
  {
    dictFileSize = dfStream.available();
  } catch (IOException ex) { System.exit(1); }
  dictFileLoadedCount = dictFileSize/9; // progress step: one ninth of the file
  InputStreamReader reader = new InputStreamReader(dfStream);
  String notFound = "Извините! Слово \""+wordLowerTrimmed+"\" в словаре не найдено!";
  result = notFound;
  String resultTranslation = null, line = null, keyword, keywordLower;
  line = readLine(reader);
  while (line != null)
  {
    // Each line holds a keyword, a char 160 separator, then the translation.
    keyword = line.substring(0,line.indexOf((char)160));
    if ( owner.needsConvert )
    {
      keyword = decodeCp1251(keyword);
      keyword = lowerCyrillic(keyword);
    }
    keywordLower = keyword.toLowerCase();
    // A keyword that starts with the word counts as similar, and an exact match also replaces the
    // result.
    if ( keywordLower.indexOf(wordLowerTrimmed) == 0 )
    {
      if ( wordLowerTrimmed.equals(keywordLower) )
      {
      // exact match: the result is the keyword followed by its translation
        resultTranslation = line.substring(line.indexOf((char)160)+1);
        result = keyword + ":\n" + resultTranslation;
        if ( owner.needsConvert ) result = decodeCp1251(result);
        if ( ! owner.collectSimilar )
        {
          break;
        }
      }
      if ( owner.collectSimilar )
      {
        owner.similarWords.addElement(keyword);
      }
    }
    line = readLine(reader);
    if ( readCount > dictFileLoadedCount )
    {
      // advance the progress bar; while collecting similar words, stop collecting
      // once free memory drops below half of the total
      owner.progress.setValue(owner.progress.getValue()+1);
      dictFileLoadedCount = dictFileLoadedCount+(dictFileSize/9);
      if ( owner.collectSimilar )
      {
        Runtime r = Runtime.getRuntime();
        r.gc();
        if ( r.freeMemory() < r.totalMemory()/2 ) owner.collectSimilar = false;
      }
      if ( owner.cancelled )
      {
        result = null; break;
      }
    }
  }
  try
  {
    reader.close();
  } catch (IOException ex) { System.exit(1); }
  // The identity comparison holds only while no exact match has assigned a new string, so the hint
  // is appended only when nothing was found and similar words were collected.
  if ( result == notFound &&
       owner.similarWords.size() > 0 )
  {
    result += " Нажмите кнопку ? для просмотра похожих слов!";
  }
  return result;
}

//--------------------------------------------------------------------------------------
// CP-1251 decoder
//--------------------------------------------------------------------------------------

private String
decodeCp1251(String up)
{
  char[] c = up.toCharArray();
  for (int i = (c.length - 1); i >= 0; i--)
  {
    if ( c[i] == '\u00A8' ) c[i] = '\u0401';
    if ( c[i] == '\u00B8' ) c[i] = '\u0451';
    // CP-1251 letters 0xC0 to 0xFF map onto Unicode Cyrillic by adding 0x350, so 0xC0 becomes
    // 0x410 and 0xFF becomes 0x44F.
    if ( c[i] >= '\u00C0' && c[i] <= '\u00FF' ) c[i] += 0x350;
  }
  return new String(c);
}

// lowercases Cyrillic capitals (including Ё) by code arithmetic
private String
lowerCyrillic(String lo)
{
  char[] c = lo.toCharArray();
  for (int i = (c.length - 1); i >= 0; i--)
  {
    if ( c[i] == '\u0401' ) c[i] = '\u0451';
    // Capitals 0x410 to 0x42F move up by 0x20 to lowercase 0x430 to 0x44F, so 0x410 becomes 0x430.
    if ( c[i] >  '\u040F' && c[i] < '\u0430' ) c[i] += 0x0020;
  }
  return new String(c);
}

//--------------------------------------------------------------------------------------
// dictionary file name (as resource path) encoder
//--------------------------------------------------------------------------------------

private String
toCodes(String s)
{
  String codes = "";
  for (int i = 0; i < s.length(); i++)
  {
    // Decimal character codes are joined without separators.
    codes = codes + String.valueOf((int)s.charAt(i));
  }
  return codes;
}

}
