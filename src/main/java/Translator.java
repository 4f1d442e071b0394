import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

// Описание класса основного класса мидлета
// (переводчик с английского на русский).
public final class Translator extends MIDlet implements CommandListener,
                                                        ItemCommandListener {

    private Display display = Display.getDisplay(this);

    // Ссылка на объект изображения заставки.
    private Image image;

    // Форма ввода слова.
    private Form mainForm;

    // Поле редактирования слова.
    private TextField wordField;

    // Форма вывода списка похожих слов.
    private Form resultsForm;

    // Форма вывода перевода слова.
    private Form translationForm;

    // Здесь хранится перевод слова.
    private StringItem translationItem;

    // Форма ожидания завершения перевода.
    private Form waitForm;

    // Индикатор перевода.
    Gauge progressGauge;

    // Форма ввода регистрационного ключа.
    private Form keyForm;

    // Поле редактирования регистрационного ключа.
    private TextField keyField;

    // Команда "Перевод".
    private static final Command translateCommand =
                    new Command("ПЕРЕВОД", Command.OK, 1);

    // Команда "?".
    private static final Command helpCommand =
                    new Command("?", Command.CANCEL, 1);

    // Команда "Далее".
    private static final Command backCommand =
                    new Command("ДАЛЕЕ", Command.OK, 1);

    // Команда "Отмена".
    private static final Command cancelCommand =
                    new Command("ОТМЕНА", Command.CANCEL, 1);

    // Команда "Сохранить"
    private static final Command registerCommand =
                    new Command("СОХРАНИТЬ", Command.OK, 1);

    // Команда "Выход".
    private static final Command exitCommand =
                    new Command("ВЫХОД", Command.EXIT, 1);

    // Команда "Перевод".
    private static final Command translateItemCommand =
                    new Command("ПЕРЕВОД", Command.ITEM, 1);

    // Состояние лицензии.
    private byte licenseState;

    // Состояние лицензии: 0 - просрочена, 1 - не зарегистрирована,
    // 2 - зарегистрирована.

    // Номер пользователя.
    private int userNumber;

    // Список похожих слов.
    Vector foundWords;

    // Если true, то в словаре производится поиск похожих слов.
    boolean showSimilar;

    // Если true, то требуется конвертация из кодировки cp1251 в Unicode.
    boolean needsCharsetConversion;

    // Если true, то пользователем отменен перевод.
    boolean cancelled;

    public Translator() {

        // Узнаем, поддерживает ли телефон русский язык.
        String encoding = System.getProperty("microedition.encoding");
        if (!encoding.toUpperCase().equals("CP1251")) {
            needsCharsetConversion = true;
        }

        // Инкрементируем счетчик запусков и
        // проверяем состояние лицензии.
        checkLicense(true);

        // Пользовательский интерфейс.
        // Создаем форму ввода слова.
        mainForm = new Form("Переводчик EN-RU");
        mainForm.addCommand(translateCommand);
        mainForm.addCommand(exitCommand);
        mainForm.setCommandListener(this);

        // Загружаем изображение заставки.
        try {
            if (display.isColor()) {
                if (mainForm.getHeight() > 128) {
                    image = Image.createImage("/enrudict.gif");
                } else {
                    image = Image.createImage("/enrudicts.gif");
                }
            }
        } catch (IOException ioe) {
        }

        mainForm.append(new Spacer(mainForm.getWidth(),
                                   mainForm.getHeight() / 16));
        if (image != null) {
            mainForm.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER,
                                          null, Item.PLAIN));
        }
        mainForm.append(new Spacer(mainForm.getWidth(),
                                   mainForm.getHeight() / 16));

        // Поле ввода слова.
        wordField = new TextField("Введите слово", null, 16, TextField.ANY);
        wordField.setLayout(Item.LAYOUT_CENTER);
        wordField.setPreferredSize(mainForm.getWidth()
                                   - mainForm.getWidth() / 16,
                                   wordField.getPreferredHeight());
        mainForm.append(wordField);

        // Первоначально список похожих слов пуст.
        foundWords = new Vector();

        // Форма вывода списка похожих слов.
        resultsForm = new Form("Переводчик EN-RU");
        resultsForm.addCommand(backCommand);
        resultsForm.setCommandListener(this);

        // Форма вывода перевода слова.
        translationForm = new Form("Переводчик EN-RU");
        translationForm.addCommand(helpCommand);
        translationForm.addCommand(backCommand);
        translationForm.setCommandListener(this);

        // Поле вывода перевода слова.
        translationItem = new StringItem(null, null);
        translationForm.append(translationItem);

        // Форма ожидания завершения перевода.
        waitForm = new Form("Переводчик EN-RU");
        waitForm.addCommand(cancelCommand);
        waitForm.setCommandListener(this);

        waitForm.append(new Spacer(waitForm.getWidth(),
                                   waitForm.getHeight() / 16));
        if (image != null) {
            waitForm.append(new ImageItem(null, image,
                                          ImageItem.LAYOUT_CENTER,
                                          null, Item.PLAIN));
        }
        waitForm.append(new Spacer(waitForm.getWidth(),
                                   waitForm.getHeight() / 16));

        // Индикатор перевода.
        progressGauge = new Gauge("    Ждите ...", false, 9, 0);
        progressGauge.setLayout(Item.LAYOUT_CENTER);
        waitForm.append(progressGauge);

        if (licenseState != 2) {
            // Форма ввода ключа.
            keyForm = new Form("Переводчик EN-RU");
            keyForm.addCommand(registerCommand);
            keyForm.addCommand(cancelCommand);
            keyForm.setCommandListener(this);

            // Заголовок формы ввода ключа.
            String str = "Ваш номер: " + userNumber +
                "\nКак получить ключ\nсм. http://translator.example/\n";
            StringItem item = new StringItem(null, str);
            keyForm.append(item);

            keyForm.append(new Spacer(keyForm.getWidth(),
                                      keyForm.getHeight() / 16));

            // Поле ввода ключа.
            keyField = new TextField("Введите ключ",
                                     "", 10, TextField.NUMERIC);
            keyField.setLayout(Item.LAYOUT_CENTER);
            keyField.setPreferredSize(keyForm.getWidth()
                                      - keyForm.getWidth()/10,
                                      keyField.getPreferredHeight());
            keyForm.append(keyField);
        }
    }

    public final void startApp() {
        display.setCurrent(mainForm);
        display.setCurrentItem(wordField);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    // Запись лицензии: [0] - номер пользователя, [1] - счетчик запусков,
    // [2] - ключ.
    private void checkLicense(boolean increment) {

        LicenseStore store = new LicenseStore();
        int[] data = new int[5];

        if (store.getRecordCount() < 1) {
            // Нет записи с лицензией.

            // Придумываем номер пользователя.
            data[0] = Math.abs(new Random().nextInt());
            if (data[0] < 999999) {
                data[0] += 999999;
            }

            // Записываем номер пользователя в RMS.
            store.writeRecord(1, data);
        }

        // Читаем номер пользователя.
        store.readRecord(1, data);

        // Инкрементируем счетчик запусков.
        if (increment) {
            data[1]++;
        }

        // Вычисляем ожидаемый ключ.
        int key = data[0] / 9 + 7916;

        if (data[2] == key) {
            // Лицензия на МИДлет получена.
            licenseState = 2;

        } else {
            // Лицензия на МИДлет не получена.
            if (data[1] < 6) {
                // Можно еще запускать МИДлет.
                licenseState = 1;
            } else {
                // Кончились попытки запуска МИДлета.
                licenseState = 0;
            }
        }
        userNumber = data[0];

        // Записка счетчика запусков, номера пользователя
        // и кода на RMS.
        store.writeRecord(1, data);
        store.close();
    }

    final void showMessage(String message, boolean beep) {
        if (licenseState == 0) {
            message = "Нажмите кнопку ? для регистрации программы!";
        }
        translationItem.setText(message);
        if (message == null) {
            if (resultsForm.size() > 0) {
                display.setCurrent(resultsForm);
            } else {
                display.setCurrent(mainForm);
                display.setCurrentItem(wordField);
            }
        } else {
            display.setCurrent(translationForm);
        }
        try {
            if (beep && !cancelled) {
                Manager.playTone(69, 50, 10);
            }
        } catch (MediaException me) {
        }
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == exitCommand) { // ВЫХОД.

            notifyDestroyed();

        } else if (c == translateCommand) { // ПЕРЕВОД.

            // Удаляем все элементы из списка похожих слов.
            String word = wordField.getString();
            foundWords.removeAllElements();
            resultsForm.deleteAll();

            // Хотим искать слова, похожие на заданное.
            showSimilar = true;

            if (word == null || word.length() == 0) {
                // Предлагаем пользователю ввести слово.
                showMessage("Пожалуйста, введите слово для его перевода, "
                            + "далее нажмите кнопку ПЕРЕВОД! "
                            + "Кнопка <?> выведет список похожих слов ...",
                            false);

            } else {
                // Создаем поток для поиска слов в словаре.
                cancelled = false;
                progressGauge.setValue(0);
                display.setCurrent(waitForm);
                (new DictionaryLookupThread(this, word)).start();
            }

        } else if (c == helpCommand) { // ?.

            if (licenseState == 0 ||
                (foundWords.size() == 0 &&
                 licenseState == 1)) {
                // Переходим к вводу ключа регистрации.
                display.setCurrent(keyForm);
                display.setCurrentItem(keyField);
            } else {
                if (foundWords.size() == 0) {
                    // Вывод описания МИДлета.
                    String buf =
                        "Мидлет: " +
                        this.getAppProperty("MIDlet-Name") + "\n" +
                        "Номер: " + userNumber +
                        "\nВерсия: " +
                        this.getAppProperty("MIDlet-Version") +
                        "\nПроизводитель: " +
                        this.getAppProperty("MIDlet-Vendor") +
                        "\nСайт: " +
                        this.getAppProperty("MIDlet-Info-URL") +
                        "\nАвтор: И.Иванов" +
                        "\nДизайн: П.Петрова" +
                        "\n© devteam 2005";
                    showMessage(buf, false);
                } else {
                    // Выводим список похожих слов.
                    if (resultsForm.size() == 0) {
                        for (int i = 0, size = foundWords.size();
                             i < size; i++) {
                            StringItem item =
                                new StringItem(null,
                                               (String) foundWords.elementAt(i),
                                               Item.PLAIN);
                            item.setLayout(Item.LAYOUT_2
                                           | Item.LAYOUT_NEWLINE_AFTER);
                            item.setDefaultCommand(translateItemCommand);
                            item.setItemCommandListener(this);
                            resultsForm.append(item);
                        }
                    }
                    display.setCurrent(resultsForm);
                }
            }
        } else if (c == registerCommand) { // СОХРАНИТЬ.
            LicenseStore store = new LicenseStore();
            int[] data = new int[5];

            // Считываем ключ и номер пользователя с RMS.
            store.readRecord(1, data);

            // Сохраняем код в RMS.
            String key = keyField.getString();
            if (key != null && !key.equals("")) {
                try {
                    data[2] = Integer.parseInt(key);
                } catch (NumberFormatException nfe) {
                    data[2] = 0;
                }
            } else {
                data[2] = 0;
            }
            store.writeRecord(1, data);
            store.close();
            // Делаем попытку проверить код.
            checkLicense(false);
            if (licenseState == 2) {
                // Лицензия на МИДлет получена.
                String info = "Поздравляем с успешной регистрацией!";
                showMessage(info, true);
            }
        } else if (c == backCommand || c == cancelCommand) {
            if (s == waitForm) {
                cancelled = true;
            } else {
                display.setCurrent(mainForm);
                display.setCurrentItem(wordField);
            }
        }
    }

    public final void commandAction(Command c, Item item) {
        // Создаем поток для поиска слов в словаре.
        cancelled = false;
        progressGauge.setValue(0);
        display.setCurrent(waitForm);

        showSimilar = false;
        (new DictionaryLookupThread(this, ((StringItem) item).getText()))
            .start();
    }
}
