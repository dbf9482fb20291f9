/*
 * Drives the FileLock MIDlet inside a windowless MicroEmulator the way a user would, then checks
 * the screens it shows and the files it renames on disk. Each test starts the emulator with start,
 * then alternates screen, which polls until a matching screen appears, and fire, which invokes a
 * command found by label. The fields midlet and before are shared between these helpers: fire
 * stores the screen it acted on, so the next screen call waits for a different Displayable. rows
 * and files sort what they read, so the assertions do not depend on listing order.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Runs FileLock in MicroEmulator with no window, as a user would: fills the forms,
 * picks list rows and fires the screens' commands.
 */
public class FileLockTest {

    /**
     * Absolute, so the path handed to user.home does not depend on later working-directory
     * lookups; C is the emulator's root "c/" and DOCS a folder inside it.
     */
    private static final File HOME = new File("target/home").getAbsoluteFile();
    private static final File C = new File(HOME, ".microemulator/filesystem/c");
    private static final File DOCS = new File(C, "docs");

    /**
     * The running MIDlet from the latest start; exited waits for the bridge to report a different
     * one.
     */
    private MIDlet midlet;
    /**
     * The screen the last command was fired on, or null right after start so that any first screen
     * matches.
     */
    private Displayable before;

    /** MicroEmulator keeps the first user.home it reads, so every test starts from an emptied one. */
    @Before
    public void newPhone() throws Exception {
        // Must be set before Headless.main runs in start.
        System.setProperty("user.home", HOME.getPath());
        // Removes everything the emulator left under this home, including the stored password, so
        // each test begins as a first start.
        delete(new File(HOME, ".microemulator"));
        new File(DOCS, "sub").mkdirs();
        // c/../e resolves to a sibling of c, giving the second root listed as "e/".
        new File(C, "../e").mkdirs();
        for (String name : new String[] {"note.txt", "docs/a.txt", "docs/b.txt", "docs/old.lck", "docs/sub/s.txt"}) {
            new FileOutputStream(new File(C, name)).close();
        }
    }

    @Test
    public void firstStartStoresOnlyAnEqualNewPassword() throws Exception {
        start();
        // Two different entries must be rejected with an alert, and OK returns to the password
        // form.
        setPass("12", "34");
        assertEquals("Рамзхо гуногунанд!", ((Alert) screen("Хато")).getString());
        fire("OK");
        screen("Ивазкунии рамз");
        // Cancelling still reaches the roots list, but the next start shows the password form
        // again, because nothing was stored.
        fire("Катъ");
        assertEquals("[c/, e/]", rows(screen("/")));
        exit();

        start();
        setPass("1234", "1234");
        screen("/");
        exit();

        start();
        screen("Рамз:");
        fire("Катъ");
        exited();
    }

    @Test
    public void laterStartAsksForPasswordAndOpensTheLastFolder() throws Exception {
        openList();
        select("c/");
        fire("Рамзи нав");
        screen("Ивазкунии рамз");
        fire("Катъ");
        screen("c/");
        exit();

        start();
        // A wrong password shows an alert and OK goes back to the login screen for another try.
        login("4321");
        assertEquals("Рамзи нодуруст!", ((Alert) screen("Хато")).getString());
        fire("OK");
        login("1234");
        screen("c/");
        fire("Рамзи нав");
        setPass("99", "99");
        screen("c/");
        exit();

        start();
        login("99");
        assertEquals("[.., docs/, note.txt]", rows(screen("c/")));
        select("docs/");
        screen("c/docs/");
        exit();
        // With the last opened folder gone, the next login falls back to the roots list.
        delete(DOCS);

        start();
        login("99");
        assertEquals("[c/, e/]", rows(screen("/")));
    }

    @Test
    public void browsesIntoRootsAndFoldersAndBackUp() throws Exception {
        openList();
        select("c/");
        select("docs/");
        assertEquals("[.., a.txt, b.txt, old.lck, sub/]", rows(screen("c/docs/")));
        select("..");
        screen("c/");
        select("..");
        assertEquals("[c/, e/]", rows(screen("/")));
    }

    @Test
    public void locksAndUnlocksFilesAndFolders() throws Exception {
        StringBuffer log = new StringBuffer();
        // Collects every logged message so the end of the test can check that the exit produced no
        // warning about open file connections.
        Logger.addAppender(event -> log.append(event.getMessage()).append('\n'));
        openList();
        select("c/");
        choose("note.txt");
        fire("Махкам кардан");
        assertEquals("[.., docs/, note.txt.lck]", rows(screen("c/")));
        select("note.txt.lck");
        assertEquals("[.., docs/, note.txt]", rows(screen("c/")));
        select("note.txt");
        screen("c/");
        // This row only exists if viewing note.txt switched the row back to its .lck name; choose
        // throws otherwise.
        choose("note.txt.lck");
        fire("Кушодан");
        screen("c/");
        assertEquals("[docs, note.txt]", files(C));

        choose("docs/");
        fire("Махкам кардан");
        screen("c/");
        // Locking a folder renames only its direct files, leaves a name already ending in .lck as
        // it is, and does not descend into sub.
        assertEquals("[a.txt.lck, b.txt.lck, old.lck, sub]", files(DOCS));
        assertEquals("[s.txt]", files(new File(DOCS, "sub")));
        choose("docs/");
        fire("Кушодан");
        screen("c/");
        // Unlocking strips .lck from every direct file, so old.lck becomes old.
        assertEquals("[a.txt, b.txt, old, sub]", files(DOCS));
        exit();
        assertEquals(-1, log.indexOf("open file connections"));
    }

    @Test
    public void showsAbout() throws Exception {
        openList();
        fire("Оиди барнома");
        assertEquals("By Author Example\nauthor@\nmail.example | Тарчума кард: translator\n",
                ((Alert) screen("Оиди FileLock:")).getString());
    }

    @Test
    public void failedLockNamesTheFileAndFolder() throws Exception {
        openList();
        select("c/");
        select("docs/");
        screen("c/docs/");
        // Deleting the file after the list was built makes the lock fail on a row that no longer
        // exists on disk.
        new File(DOCS, "a.txt").delete();
        choose("a.txt");
        fire("Махкам кардан");
        String text = ((Alert) screen("Хато!")).getString();
        // Only the first line is compared, up to the first newline.
        assertEquals("Хато дар файл!a.txt дар папкаи   c/docs/", text.substring(0, text.indexOf('\n')));
    }

    private void start() throws Exception {
        // Uses file-backed record stores and the file-system connection implementation rooted
        // under user.home.
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem", "FileLock"});
        midlet = MIDletBridge.getCurrentMIDlet();
        before = null;
    }

    private void openList() throws Exception {
        start();
        setPass("1234", "1234");
        screen("/");
    }

    private void setPass(String newPass, String confirm) throws Exception {
        Form form = (Form) screen("Ивазкунии рамз");
        ((TextField) form.get(0)).setString(newPass);
        ((TextField) form.get(1)).setString(confirm);
        fire("ОК");
    }

    private void login(String pass) throws Exception {
        ((TextField) ((Form) screen("Рамз:")).get(0)).setString(pass);
        fire("ОК");
    }

    private void exit() throws Exception {
        fire("Баромад");
        exited();
    }

    private void exited() throws Exception {
        // Polls every 50 ms and gives up after 100 tries, about 5 seconds.
        for (int i = 0; MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            if (i == 100) {
                throw new AssertionError("FileLock still runs");
            }
            Thread.sleep(50);
        }
    }

    /** Waits until a new screen with the title, or any title for null, is shown. */
    private Displayable screen(String title) throws Exception {
        // Also about 5 seconds. The identity check against before makes this wait for a new screen
        // after a command, even when the new one has the same title.
        for (int i = 0; i < 100; i++) {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            if (current != before && current != null && (title == null || title.equals(current.getTitle()))) {
                return current;
            }
            Thread.sleep(50);
        }
        // If no screen is current, getCurrent() returns null here and this line throws a
        // NullPointerException instead of the AssertionError.
        throw new AssertionError("no screen " + title + ", shown: " + Display.getDisplay(midlet).getCurrent().getTitle());
    }

    private void choose(String row) throws Exception {
        // Takes whatever screen is current and needs it to be a List, so a Form or Alert fails
        // with ClassCastException.
        List list = (List) screen(null);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    private void select(String row) throws Exception {
        choose(row);
        fire("Дидан");
    }

    private void fire(String label) throws Exception {
        before = screen(null);
        // getCommands is not public, so reflection reads the commands added to the screen; copying
        // the Vector leaves the screen's own list untouched.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = new Vector((Vector) getCommands.invoke(before));
        if (before instanceof List) {
            // A List keeps its select command in the private field selCommand rather than among
            // the added commands, so it is appended to be found by label.
            Field selCommand = List.class.getDeclaredField("selCommand");
            selCommand.setAccessible(true);
            commands.addElement(selCommand.get(before));
        }
        for (Object c : commands) {
            if (((Command) c).getLabel().equals(label)) {
                // Delivers the command through the emulator's display access, as a key press
                // would, against the screen it belongs to.
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) c, before);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + before.getTitle());
    }

    private static String rows(Displayable screen) {
        List list = (List) screen;
        // Sorted and duplicate-free, e.g. rows "note.txt", "..", "docs/" give "[.., docs/,
        // note.txt]".
        TreeSet<String> rows = new TreeSet<String>();
        for (int i = 0; i < list.size(); i++) {
            rows.add(list.getString(i));
        }
        return rows.toString();
    }

    private static String files(File dir) {
        // dir.list() returns null when the directory is missing, which makes Arrays.asList throw.
        return new TreeSet<String>(Arrays.asList(dir.list())).toString();
    }

    private static void delete(File file) {
        // Children are removed first, because File.delete does not remove a directory that still
        // has entries; listFiles returns null for plain files and missing paths.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
