/*
 * Password-gated file browser that hides files by adding a ".lck" suffix to their names and
 * reveals them by removing it. startApp asks for a new password if none is stored, otherwise for
 * the existing one. A correct entry opens showCurrDir, which lists the directory held in
 * currDirName. From there commandAction either moves between directories through traverseDirectory
 * or renames the selected entry through f_hide. Each file operation runs on its own new thread,
 * and exiting saves currDirName so the next launch opens the same folder.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class FileLock extends MIDlet implements CommandListener {

    private String currDirName;
    private Command view = new Command("Дидан", Command.ITEM, 1);
    private Command hide = new Command("Махкам кардан", Command.ITEM, 2);
    private Command unhide = new Command("Кушодан", Command.ITEM, 3);
    private Command ch_pass = new Command("Рамзи нав", Command.ITEM, 4);
    private Command ch_passok = new Command("ОК", Command.OK, 1);
    private Command ch_passca = new Command("Катъ", Command.CANCEL, 2);
    private Command about = new Command("Оиди барнома", Command.ITEM, 5);
    private Command exit = new Command("Баромад", Command.EXIT, 3);
    private TextField t_pass,t_npass,t_cpass;
    private Image dirIcon, fileIcon;
    private Image[] iconList;
    private static final String UP_DIRECTORY = "..";
    private static final String MEGA_ROOT = "/";
    private static final String SEP_STR = "/";
    private static final char SEP = '/';
    private static String copyright =
            "By Author Example\n" +
            "author@\n" +
            "mail.example | Тарчума кард: translator\n";
    /**
     * True while the enter-password form from getPass is shown, false for the new-password form
     * from setPass; the OK and cancel handlers branch on it.
     */
    private boolean p_sorg;

    public FileLock() {
        // Resumes in the folder saved at the last exit; on a fresh record store this is "/".
        currDirName = Mem.getLastURL();
        // Loading resources icons
        try {
            // A missing icon leaves null, and List.append accepts a null image, so entries then
            // show text only.
            dirIcon = Image.createImage("/icons/dir.png");
        } catch (IOException ex) {
            dirIcon = null;
        }
        try {
            fileIcon = Image.createImage("/icons/file.png");
        } catch (IOException ex) {
            fileIcon = null;
        }
        iconList = new Image[] { fileIcon, dirIcon };
    }

    public void startApp() {
        Form tmp = new Form("File Lock");
        try {
            tmp.append("Интизор бошед...");
            Display.getDisplay(this).setCurrent(tmp);
            // An empty stored password, which is what a fresh store holds, forces the user to
            // create one before browsing.
            if (Mem.getPassword().equals("")) {
                setPass();
            } else {
                getPass();
            }
        } catch (SecurityException e) {
            Alert ale = new Alert("Хато", "Телефони Шумо API-ро кабул намекунад!", null, AlertType.ERROR);
            ale.setTimeout(Alert.FOREVER);
            tmp = new Form(
                    "Бо системаи файлхо пайвастаги нест!");
            tmp.append(new StringItem(null,
                    "Барои кори барнома бояд ичозаи дастаси ба системаи файлхорн дихед!"));
            tmp.addCommand(exit);
            tmp.setCommandListener(this);
            // The alert is shown first and the form with only the exit command replaces it when
            // dismissed.
            Display.getDisplay(this).setCurrent(ale,tmp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void pauseApp() {
    }

    /**
     * Destroy must cleanup everything not handled by the garbage collector.
     * In this case there is nothing to cleanup.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Handlers that touch the file system run on new threads so that Connector calls and their
     * permission prompts do not block the UI event thread.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == view) {
            List curr = (List) s;
            final String currFile = curr.getString(curr.getSelectedIndex());
            new Thread(new Runnable() {
                public void run() {
                    // Directory names from FileConnection.list end in '/', and ".." is the
                    // synthetic parent entry, so both navigate while any other entry has its lock
                    // state toggled.
                    if (currFile.endsWith(SEP_STR) || currFile.equals(UP_DIRECTORY)) {
                        traverseDirectory(currFile);
                    } else {
                        f_hide(currFile,3);
                    }
                }
            }).start();
        } else if (c == hide) {
            List curr = (List) s;
            final String selectedName = curr.getString(curr.getSelectedIndex());
            new Thread(new Runnable() {
                public void run() {
                    f_hide(selectedName,1);
                }
            }).start();
        } else if (c == unhide) {
            List curr = (List) s;
            final String selectedName = curr.getString(curr.getSelectedIndex());
            new Thread(new Runnable() {
                public void run() {
                    f_hide(selectedName,2);
                }
            }).start();
        } else if (c == exit) {
            // Saved before destroying so that the next start opens the same directory.
            Mem.setLastURL(currDirName);
            destroyApp(false);
        } else if (c == ch_pass) {
            setPass();
        } else if (c == ch_passok) {
            if (p_sorg) {
                // Login path: a match with the stored password opens the listing, while a mismatch
                // only shows an alert and leaves the form in place for another try.
                if (t_pass.getString().equals(Mem.getPassword())) {
                    new Thread(new Runnable() {
                        public void run() {
                            showCurrDir();
                        }
                    }).start();
                } else {
                    Alert ale = new Alert("Хато", "Рамзи нодуруст!", null, AlertType.ERROR);
                    ale.setTimeout(Alert.FOREVER);
                    Display.getDisplay(this).setCurrent(ale);
                }
            } else {
                // New-password path: both fields must match before the password is stored. Two
                // empty fields also match and store "", which makes the next start ask for a new
                // password again.
                if (t_npass.getString().equals(t_cpass.getString())) {
                    new Thread(new Runnable() {
                        public void run() {
                            Mem.setPassword(t_npass.getString());
                            showCurrDir();
                        }
                    }).start();
                } else {
                    Alert ale = new Alert("Хато", "Рамзхо гуногунанд!", null, AlertType.ERROR);
                    ale.setTimeout(Alert.FOREVER);
                    Display.getDisplay(this).setCurrent(ale);
                }
            }
        } else if (c == ch_passca) {
            // Cancelling the login form quits the app, while cancelling a password change returns
            // to the listing with the old password kept.
            if (p_sorg){
                destroyApp(false);
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        showCurrDir();
                    }
                }).start();
            }
        } else if (c == about) {
            Alert aboutP = new Alert("Оиди FileLock:");
            aboutP.setString(copyright);
            aboutP.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(aboutP);
        }
    }

    /**
     * Shows current directory list
     */
    void showCurrDir() {
        FileConnection currDir = null;
        Enumeration e;
        List root;
        try {
            // At the root no connection is opened and no ".." entry is added, because there is no
            // parent to go to.
            if (MEGA_ROOT.equals(currDirName)) {
                e = FileSystemRegistry.listRoots();
                root = new List(currDirName, List.IMPLICIT);
            } else {
                currDir = (FileConnection) Connector.open("file://localhost/" + currDirName);
                e = currDir.list();
                root = new List(currDirName, List.IMPLICIT);
                root.append(UP_DIRECTORY, dirIcon);
            }
            while (e.hasMoreElements()) {
                String fileName = ((String) e.nextElement());
                if (fileName.charAt(fileName.length() - 1) == SEP) {
                    root.append(fileName, dirIcon);
                } else {
                    root.append(fileName,fileIcon);
                }
            }
            // Makes choosing an item fire the view command, which commandAction handles.
            root.setSelectCommand(view);
            root.addCommand(hide);
            root.addCommand(unhide);
            root.addCommand(ch_pass);
            root.addCommand(about);
            root.addCommand(exit);
            root.setCommandListener(this);

            // The enumeration has already been consumed, so closing the connection here loses
            // nothing.
            if (currDir != null) {
                currDir.close();
            }
            Display.getDisplay(this).setCurrent(root);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            try {
                if (currDir != null) {
                    currDir.close();
                }
            } catch (IOException ioe2) {
            }
            // On a listing failure the browser falls back to the roots and retries once; the check
            // stops endless recursion if the root listing itself fails.
            if (!MEGA_ROOT.equals(currDirName)) {
                currDirName = MEGA_ROOT;
                showCurrDir();
            }
        }
    }


    /**
     * A directory was selected, start traversing it
     *
     * @param fileName new file name
     */
    void traverseDirectory(String fileName) {
        // Updates currDirName from the chosen entry and then redraws the list.
        if (currDirName.equals(MEGA_ROOT)) {
            if (fileName.equals(UP_DIRECTORY)) {
                // can not go up from MEGA_ROOT
                return;
            }
            currDirName = fileName;
        } else if (fileName.equals(UP_DIRECTORY)) {
            // Go up one directory
            int i = currDirName.lastIndexOf(SEP, currDirName.length() - 2);
            if (i != -1) {
                currDirName = currDirName.substring(0, i + 1);
            } else {
                currDirName = MEGA_ROOT;
            }
        } else {
            // Works because directory entries already end with '/', which keeps currDirName ending
            // with the separator.
            currDirName = currDirName + fileName;
        }
        showCurrDir();
    }

    void f_hide(String fileName,int todo) {
        // todo = 1 for HIDE / 2 for UNHIDE / 3 toggles between them
        FileConnection fileToDo = null;
        FileConnection fileToDo2 = null;
        try {
            if (fileName.equals(UP_DIRECTORY)) {
                return;
            }
            fileToDo = (FileConnection) Connector.open("file://localhost/" + currDirName + fileName);
            if (fileName.endsWith(SEP_STR)) {// its a dir
                Enumeration e = fileToDo.list();
                while (e.hasMoreElements()) {
                    String inFileName = ((String) e.nextElement());
                    if (inFileName.charAt(inFileName.length()-1) == SEP) {// its a dir
                        continue;
                    }
                    if (inFileName.endsWith(".lck")) {
                        if (todo != 1) {
                            fileToDo2 = (FileConnection) Connector.open("file://localhost/" + currDirName + fileName + inFileName);
                            // Cuts at the last '.', so "a.txt.lck" becomes "a.txt";
                            // FileConnection.rename takes a bare name in the same directory.
                            fileToDo2.rename(inFileName.substring(0, inFileName.lastIndexOf('.')));
                            fileToDo2.close();
                        }
                    } else {
                        if (todo != 2) {
                            fileToDo2 = (FileConnection) Connector.open("file://localhost/" + currDirName + fileName + inFileName);
                            fileToDo2.rename(inFileName.concat(".lck"));
                            fileToDo2.close();
                        }
                    }
                }// end-while
            } else {
                if (fileName.endsWith(".lck")) {
                    if (todo != 1) {
                        fileToDo.rename(fileName.substring(0, fileName.lastIndexOf('.')));
                    }
                } else {
                    if (todo != 2) {
                        fileToDo.rename(fileName.concat(".lck"));
                    }
                }
            }
            // After success the listing is rebuilt so that the new names appear.
            fileToDo.close();
            showCurrDir();
        } catch (Exception e) {
            // On any failure both connections are closed and an alert is shown without refreshing
            // the list. Files already renamed earlier in a directory loop stay renamed.
            try {
                if (fileToDo2 != null) {
                    fileToDo2.close();
                }
                if (fileToDo != null) {
                    fileToDo.close();
                }
            } catch (IOException ioe) {
            }
            Alert error = new Alert("Хато!", "Хато дар файл!" + fileName + " дар папкаи   " + currDirName + "\nException: " + e.getMessage(), null, AlertType.ERROR);
            error.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(error);
        }
    }// f_hide

    /**
     * Builds the form for choosing a password; each field is masked and holds at most 10
     * characters, and p_sorg false routes OK to the confirm-and-store branch.
     */
    void setPass() {
        Form passForm;
        passForm = new Form("Ивазкунии рамз");
        t_npass = new TextField("Рамзи нав:",null,10,TextField.PASSWORD);
        t_cpass = new TextField("Рамзро тасдик кунед:",null,10,TextField.PASSWORD);
        passForm.append(t_npass);
        passForm.append(t_cpass);
        passForm.addCommand(ch_passok);
        passForm.addCommand(ch_passca);
        passForm.setCommandListener(this);
        p_sorg = false;
        Display.getDisplay(this).setCurrent(passForm);
    }

    /**
     * Builds the login form; p_sorg true makes OK compare t_pass against the stored password.
     */
    void getPass() {
        Form passForm;
        passForm = new Form("Рамз:");
        t_pass = new TextField("Рамзро нависед:",null,10,TextField.PASSWORD);
        passForm.append(t_pass);
        passForm.addCommand(ch_passok);
        passForm.addCommand(ch_passca);
        passForm.setCommandListener(this);
        p_sorg = true;
        Display.getDisplay(this).setCurrent(passForm);
    }
    
}
