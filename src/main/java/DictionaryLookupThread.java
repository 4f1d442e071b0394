import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Реализация потока для поиска слова в словаре.
final class DictionaryLookupThread extends Thread {

    // Ссылка на экземпляр класса мидлета.
    private Translator translator;

    // Слово для поиска.
    private String word;

    // Сколько всего символов считано из файла словаря.
    private int charsRead;

    // Конструктор.
    DictionaryLookupThread(Translator t, String w) {
        translator = t;
        word = w;

        // Пока ничего не считано.
        charsRead = 0;
    }

    // Метод run() потока.
    public final void run() {
        String s = lookup(word);
        try {
            for (int i = translator.progressGauge.getValue();
                 i < 10 && s != null; i++) {
                translator.progressGauge.setValue(i);
                Thread.sleep(50);
            }
        } catch (InterruptedException ie) {
        }
        translator.showMessage(s, true);
    }

    // Функция считывает из потока строку.
    // Строка в потоке имеет вид <слово><0xA0>текст описания слова...
    // Примечание. Для пустой строки функция возвращает null!
    private String readLine(InputStreamReader isr) {
        String s = null;
        StringBuffer sb = new StringBuffer(128);
        try {
            int c = isr.read();
            charsRead++;
            while (c != -1 && c != '\n') {
                sb.append((char) c);
                c = isr.read();
                charsRead++;
            }
        } catch (IOException ioe) {
            System.exit(1);
        }
        if (sb.length() > 0) {
            s = sb.toString();
        }
        return s;
    }

    // Функция осуществляет поиск слова в словаре.
    private String lookup(String word) {
        String s = "Пожалуйста, введите слово для его перевода, далее "
            + "нажмите кнопку ПЕРЕВОД! Кнопка <?> "
            +  "выведет список похожих слов ...";

        String word2Codes;

        // Подготавливаем слово
        // (слово пришло в кодировке JavaME).
        word = word.trim().toLowerCase();
        if (translator.needsCharsetConversion) {
            word = toLowerCyrillic(word);
        }

        // Два первых символа слова сохраняем отдельно.
        if (word.length() > 1) {
            word2Codes = word.substring(0, 2);
        } else {
            word2Codes = word;
        }

        // Соответствующий слову файл находится в поддиректории /data,
        // а его имя составлено из десятичных кодов первых двух
        // символов слова. Например, слова на "ac" хранятся
        // в файле /data/9799.
        InputStream fInput =
            getClass().getResourceAsStream("/data/" + toCharCodes(word2Codes));

        if (fInput == null) {
            return s;
        }

        // Узнаем размер файла словаря.
        int nBytesTotal = 0;
        try {
            nBytesTotal = fInput.available();
        } catch (IOException ioe) {
            System.exit(1);
        }

        // Индикатор продвигается после каждой девятой части файла.
        int nChunkSize = nBytesTotal/9;
        InputStreamReader reader = new InputStreamReader(fInput);

        String defaultValue =
            s = "Извините! Слово \"" + word + "\" в словаре не найдено!";
        String sWord = null;

        String str = readLine(reader);
        while (str != null) {
            // Выделяем слово в строке str.
            sWord = str.substring(0, str.indexOf(0xa0));

            // Если требуется конвертация,
            // то конвертируем сдово в Unicode.
            if (translator.needsCharsetConversion) {
                sWord = decodeCp1251(sWord);
                sWord = toLowerCyrillic(sWord);
            }

            String sWordLower = sWord.toLowerCase();

            if (sWordLower.indexOf(word) == 0) {
                // Слово в строке str связано с исходным.
                if (word.equals(sWordLower)) {
                    // Получили полное описание слова.
                    s = sWord + ":\n" + str.substring(str.indexOf(0xa0) + 1);
                    if (translator.needsCharsetConversion) {
                        s = decodeCp1251(s);
                    }

                    if (!translator.showSimilar) {
                        // Не задан вывод списка похожих слов, заканчиваем поиск ...
                        break;
                    }
                }

                if (translator.showSimilar) {
                    // Добавляем слово в список похожих.
                    translator.foundWords.addElement(sWord);
                }
            }

            str = readLine(reader);
            if (charsRead > nChunkSize) {
                translator.progressGauge.setValue(translator.progressGauge.getValue() + 1);
                nChunkSize += nBytesTotal/9;

                if (translator.showSimilar) {
                    // Отказываемся от вывода списка похожих слов,
                    // если памяти стало мало ...
                    Runtime runtime = Runtime.getRuntime();
                    runtime.gc();
                    if (runtime.freeMemory() < runtime.totalMemory() / 2) {
                        translator.showSimilar = false;
                    }
                }

                if (translator.cancelled) {
                    s = null;
                    break;
                }
            }
        }

        try {
            reader.close();
        } catch (IOException ioe) {
            System.exit(1);
        }

        if (defaultValue == s && translator.foundWords.size() > 0) {
            // Не нашли слово и нашли похожие.
            // Предлагаем посмотреть список похожих слов ...
            s = s + " Нажмите кнопку ? для просмотра похожих слов!";
        }

        return s;
    }

    // Функция преобразует кодировку CP1251 (буквы А-Я
    // алфавита) к кодировке Unicode.
    private static String decodeCp1251(String s) {
        char[] chars = s.toCharArray();
        for (int i = chars.length - 1; i >= 0; i--) {
            // Исправляем позицию буквы "Ё".
            if (chars[i] == '\u00a8') {
                chars[i] = '\u0401';
            }
            // Исправляем позицию буквы "ё".
            if (chars[i] == '\u00b8') {
                chars[i] = '\u0451';
            }

            if (chars[i] >= '\u00c0' && chars[i] <= '\u00ff') {
                chars[i] += 0x350;
            }
        }
        return new String(chars);
    }

    // Функция переводит заглавные русские буквы
    // в строчные.
    private static String toLowerCyrillic(String s) {
        char[] chars = s.toCharArray();
        for (int i = chars.length - 1; i >= 0; i--) {
            if (chars[i] == '\u0401') { // Позиция Ё
                chars[i] = '\u0451'; // Позиция ё
            }
            if (chars[i] > '\u040f' && chars[i] < '\u0430') {
                chars[i] += 0x20;
            }
        }
        return new String(chars);
    }

    // Вспомогательная функция, по исходному слову
    // формирующая имя файла словаря (пример: ac --> 9799).
    private static String toCharCodes(String s) {
        int i = 0;
        String t = "";
        while (i < s.length()) {
            t = t + String.valueOf((int) s.charAt(i));
            i++;
        }
        return t;
    }
}
