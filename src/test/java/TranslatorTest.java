/*
 * Drives the Translator MIDlet inside a headless MicroEmulator and checks its forms, soft-key
 * commands and licence record. Each test calls start, which launches the MIDlet with RMS in memory
 * or in files, waits for a new instance and lets the event queue drain. The helpers press soft
 * keys through the emulator's command dispatch, wait for the wait gauge to disappear before
 * reading a result, and read the licence record through LicenseStore. The trial test restarts the
 * MIDlet in the same temporary home folder, so the file RMS carries the run count from one start
 * to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

// Тесты работ мидлета: мидлет запускается в MicroEmulator (Headless),
// команды нажимаются так же, как их нажимают экранные кнопки телефона.
public class TranslatorTest {

    /**
     * Expected both for empty input and for a word with no dictionary match, such as "xyz" in
     * translateRules.
     */
    private static final String HINT = "Пожалуйста, введите слово для его "
        + "перевода, далее нажмите кнопку ПЕРЕВОД! Кнопка <?> выведет "
        + "список похожих слов ...";

    /**
     * String.format fills %s with the typed word; for "ac" the test appends the similar-words hint
     * to it.
     */
    private static final String NOT_FOUND = "Извините! Слово \"%s\" в словаре не найдено!";

    /**
     * A translation reads as the word, a colon, a newline, then its meanings separated by
     * semicolons.
     */
    private static final String ACT = "act:\nдействие; поступок; действовать";

    // Домашняя папка телефона: здесь MicroEmulator хранит RMS (--rms file).
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Replaced by every start call and also read inside it, so a restart can tell the new instance
     * from the old one.
     */
    private Translator translator;

    // Запускает мидлет заново; rms - "memory" или "file".
    private void start(String rms) throws Exception {
        // Set before every launch, so repeated starts within one test all use the same temporary
        // folder.
        System.setProperty("user.home", home.getRoot().getPath());
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Translator"});
        // On the first start translator is null, so any Translator matches; on a restart the
        // second condition rejects the instance left from the previous start.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Translator
                  && MIDletBridge.getCurrentMIDlet() != translator);
        translator = (Translator) MIDletBridge.getCurrentMIDlet();
        settle();
    }

    private static void waitUntil(Callable<Boolean> c) throws Exception {
        // Polls every 20 ms; once 10 s have passed and the condition is still false, assertTrue
        // fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!c.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(translator).getDisplayAccess();
    }

    // Ждет, пока телефон обработает события экрана.
    private void settle() throws Exception {
        // callSerially queues the countdown behind the display events already pending, so a return
        // means those screen changes were processed.
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private Form form() {
        return (Form) display().getCurrent();
    }

    /**
     * Returns the first item of the given type on the current form, or null if there is none.
     */
    private <T extends Item> T item(Class<T> type) {
        Form form = form();
        for (int i = 0; i < form.size(); i++) {
            if (type.isInstance(form.get(i))) {
                return type.cast(form.get(i));
            }
        }
        return null;
    }

    /**
     * Casts every item to StringItem, so it only suits a form made of StringItems, such as the
     * similar-words list.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<String>();
        Form form = form();
        for (int i = 0; i < form.size(); i++) {
            texts.add(((StringItem) form.get(i)).getText());
        }
        return texts;
    }

    /**
     * Only commands currently mapped to a device soft button are found; it returns null for a
     * label no button carries.
     */
    private Command softKey(String label) {
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            Command c = ((SoftButton) button).getCommand();
            if (c != null && c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    // Нажимает экранную кнопку с этой надписью.
    private void press(String label) throws Exception {
        Displayable shown = display().getCurrent();
        // The command goes to whatever displayable is current when the key is pressed.
        display().commandAction(softKey(label), shown);
        settle();
    }

    // Ждет конца перевода и возвращает текст формы перевода.
    private String message() throws Exception {
        // The gauge belongs to the wait form, so its absence means that form has been replaced;
        // settle then flushes the rest of the events before the text is read.
        waitUntil(() -> item(Gauge.class) == null);
        settle();
        return item(StringItem.class).getText();
    }

    private String translate(String word) throws Exception {
        item(TextField.class).setString(word);
        press("ПЕРЕВОД");
        return message();
    }

    // Выбирает слово в списке: фокус на нем и клавиша FIRE.
    private void pick(String word) throws Exception {
        Form results = form();
        // indexOf gives -1 for a word not in the list, and form.get(-1) then fails.
        int index = texts().indexOf(word);
        // The focus index and the item's focus flag are set by reflection so that the FIRE key
        // press acts on the chosen word.
        Field focus = Form.class.getDeclaredField("focusItemIndex");
        focus.setAccessible(true);
        focus.setInt(results, index);
        Method setFocus = Item.class.getDeclaredMethod("setFocus", boolean.class);
        setFocus.setAccessible(true);
        setFocus.invoke(results.get(index), true);
        display().keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE));
        // Клавиша обрабатывается в очереди событий, смена формы - после нее.
        settle();
        settle();
    }

    /**
     * Reads licence record 1 as five ints: the tests treat index 0 as the number shown on the key
     * form, 1 as the run count and 2 as the saved key.
     */
    private static int[] record() {
        LicenseStore store = new LicenseStore();
        int[] data = new int[5];
        store.readRecord(1, data);
        store.close();
        return data;
    }

    private boolean showsMainForm() {
        TextField field = item(TextField.class);
        return field != null && field.getLabel().equals("Введите слово");
    }

    @Test
    public void startShowsTheMainFormAndCountsTheRun() throws Exception {
        start("memory");
        assertEquals("Переводчик EN-RU", form().getTitle());
        assertTrue(item(ImageItem.class) != null);
        assertTrue(showsMainForm());
        assertTrue(softKey("ПЕРЕВОД") != null && softKey("ВЫХОД") != null);
        int[] data = record();
        // Only a lower bound is checked for the number at index 0; the run count is 1 after the
        // first start.
        assertTrue(data[0] >= 999999);
        assertEquals(1, data[1]);
    }

    @Test
    public void translateShowsTheWaitFormThenTheTranslation() throws Exception {
        start("memory");
        item(TextField.class).setString("act");
        press("ПЕРЕВОД");
        assertTrue(item(Gauge.class) != null);
        assertEquals(ACT, message());
    }

    @Test
    public void translateRules() throws Exception {
        start("memory");
        assertEquals(HINT, translate(""));
        press("ДАЛЕЕ");
        // Leading and trailing spaces and upper case still give ACT, so the input is trimmed and
        // case-folded before the lookup.
        assertEquals(ACT, translate("  ACT "));
        press("ДАЛЕЕ");
        // "ac" is the start of dictionary words, so the message adds the ? hint; "acz" below has
        // no such words and gets only the plain text.
        assertEquals(String.format(NOT_FOUND, "ac")
                     + " Нажмите кнопку ? для просмотра похожих слов!", translate("ac"));
        press("ДАЛЕЕ");
        assertEquals(String.format(NOT_FOUND, "acz"), translate("acz"));
        press("ДАЛЕЕ");
        assertEquals(HINT, translate("xyz"));
        press("ДАЛЕЕ");
        // Заглавная русская буква в словаре (телефон без русского языка).
        assertEquals("мир:\npeace; world", translate("мир"));
    }

    @Test
    public void similarWordsListThenPickTranslatesThatWord() throws Exception {
        start("memory");
        translate("ac");
        press("?");
        // The list for "ac" holds five words in alphabetical order.
        assertEquals(Arrays.asList("accept", "act", "action", "actor", "actress"), texts());
        pick("actor");
        assertEquals("actor:\nактёр", message());
        // foundWords still holds all five listed words after one of them is picked.
        assertEquals(5, translator.foundWords.size());
    }

    // ОТМЕНА помечает перевод отмененным; поток, читающий словарь
    // при этой пометке, возвращает телефон назад.
    private void cancelThenLookup() throws Exception {
        // The wait form must still be showing when ОТМЕНА is pressed.
        assertTrue(item(Gauge.class) != null);
        press("ОТМЕНА");
        waitUntil(() -> item(Gauge.class) == null);
        // The lookup thread runs directly on the test thread after the cancel, so its return path
        // is tested without a timing race.
        new DictionaryLookupThread(translator, "act").run();
        settle();
    }

    @Test
    public void cancelReturnsToTheMainForm() throws Exception {
        start("memory");
        item(TextField.class).setString("act");
        press("ПЕРЕВОД");
        cancelThenLookup();
        assertTrue(showsMainForm());
    }

    @Test
    public void cancelReturnsToTheResultsFormWhereItHoldsWords() throws Exception {
        start("memory");
        translate("ac");
        press("?");
        pick("act");
        cancelThenLookup();
        // Cancelling a lookup started from the list shows the results form again, with all five
        // words.
        assertEquals(5, texts().size());
    }

    @Test
    public void backReturnsToTheMainForm() throws Exception {
        start("memory");
        translate("act");
        press("ДАЛЕЕ");
        assertTrue(showsMainForm());
        translate("ac");
        press("?");
        // ДАЛЕЕ on the results form also leads back to the main form.
        press("ДАЛЕЕ");
        assertTrue(showsMainForm());
    }

    // "?" без похожих слов у незарегистрированной программы: форма ключа.
    private void openKeyForm() throws Exception {
        // "acz" has no similar words, so with no key saved the ? key opens the key form.
        translate("acz");
        press("?");
        assertEquals("Введите ключ", item(TextField.class).getLabel());
    }

    @Test
    public void registerStoresTheTypedKey() throws Exception {
        start("memory");
        openKeyForm();
        // The key form shows the number stored at index 0 of the licence record, followed by a
        // newline.
        assertTrue(item(StringItem.class).getText().startsWith("Ваш номер: " + record()[0] + "\n"));
        assertTrue(softKey("СОХРАНИТЬ") != null && softKey("ОТМЕНА") != null);
        item(TextField.class).setString("12345");
        press("СОХРАНИТЬ");
        // The typed key is stored as an int, and the key form stays open after saving.
        assertEquals(12345, record()[2]);
        assertEquals("Введите ключ", item(TextField.class).getLabel());
    }

    @Test
    public void registerRules() throws Exception {
        start("memory");
        openKeyForm();
        item(TextField.class).setString("12345");
        press("СОХРАНИТЬ");
        item(TextField.class).setString("");
        press("СОХРАНИТЬ");
        // Saving an empty field stores 0 in place of the key saved earlier.
        assertEquals(0, record()[2]);
        assertEquals("Введите ключ", item(TextField.class).getLabel());
        press("ОТМЕНА");
        assertTrue(showsMainForm());
    }

    @Test
    public void trialExpiresOnTheSixthStart() throws Exception {
        // Five file-RMS starts in one home folder raise the run count to 5, and translation still
        // works.
        for (int i = 1; i <= 5; i++) {
            start("file");
        }
        int[] fifth = record();
        assertEquals(5, fifth[1]);
        assertEquals(ACT, translate("act"));
        start("file");
        // The number at index 0 is kept across restarts; the sixth start makes the count 6 and
        // replaces translations with the registration prompt.
        assertEquals(fifth[0], record()[0]);
        assertEquals(6, record()[1]);
        assertEquals("Нажмите кнопку ? для регистрации программы!", translate("act"));
        press("?");
        assertEquals("Введите ключ", item(TextField.class).getLabel());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start("memory");
        // Passes the current form as the displayable; after the exit command the emulator's
        // current MIDlet is no longer this instance.
        display().commandAction(softKey("ВЫХОД"), form());
        assertNotSame(translator, MIDletBridge.getCurrentMIDlet());
    }
}
