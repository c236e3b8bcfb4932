package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser's main screen. It handles LCDUI commands from the auxiliary list, text and form
 * screens, and numeric actions from its own menus. screenStack records which screen each auxiliary
 * screen returns to.
 */
public class BrowserScreen extends AppScreen implements CommandListener {

    // ===== Fields =====

    public WebClient webClient = null;
    public Display display = null;

    public Vector items = new Vector(4);
    public byte mode = -1;

    public int selectedIndex = -1;
    public int hoverIndex = -1;

    public static byte activeMode = -1;
    public byte flags;
    public static byte displayMode2 = 0;

    /**
     * 16777215 is 0xFFFFFF, white in 24-bit RGB.
     */
    public static int backgroundColor = 16777215;

    public Vector entries = null;

    public byte[] pageData = null;

    public static String currentUrl = "";

    // Previous screens to return to
    public Stack screenStack = new Stack();

    public Image[] icons = new Image[24];

    int cachedWidth = 0;
    int cachedHeight = 0;

    public static boolean cacheEnabled = true;
    public static boolean debugMode = false;

    // Menu commands
    public MenuCommand primaryMenu = new MenuCommand(LocaleStrings.get(418), (short) -1);
    public MenuCommand cmdCancel = new MenuCommand(LocaleStrings.get(424), (short) -1);
    public MenuCommand addressBar;
    public MenuCommand fileMenu;
    public MenuCommand addMenu;
    public MenuCommand editMenu;
    private Command backCommand2;
    public MenuCommand renameMenu;
    public MenuCommand cmdMenu;
    public MenuCommand cmdNew;
    public MenuCommand cmdHelp;
    public MenuCommand cmdExit;
    public MenuCommand moveMenu;
    public MenuCommand cmdBack;
    private Command sendTextCommand;
    public Command backCommand;
    private Command backCommand3;
    private Command checkCommand;
    private Command cmdDone;
    private Command deleteItemCommand;
    private Command markCommand;
    public Command homeCommand;
    public Command cmdQuit;
    public Command bookmarkCommand;
    public Command cmdRetry;
    public Command cmdOpen;
    public Command cmdBackToMenu;
    public Command closeCommand;
    private Command cancelCommand;
    public Command clearAllCommand;
    public Command returnCommand;
    public Command homeCommand2;

    public byte keyState = 0;
    public int keyEventCount = 0;
    public byte dragState = 0;

    public static byte connectionState = 0;
    public static short currentTab = -1;

    public static int screenWidth = 0;
    public static int cachedWidth2 = 0;
    public static int contentHeight = 0;
    public static int contentTop = 0;
    public static int cursorPosition[] = new int[]{0, 0};
    public static int bodyBounds[] = new int[]{0, 0};
    public static int bottomY = 0;
    public static int lineCount = 0;
    public static int columnCount = 0;
    public static int rowCount = 0;

    public static String currentTitle = "";
    public static String currentAddress = "";
    public static String pendingUrl = "";
    public static boolean needsRepaint = true;

    private LayerRenderer keyHandler;

    // ===== Core methods =====

    public final void commandAction(Command command, Displayable displayable) {
        try {
            // An empty-label SCREEN command is how LCDUI reports the implicit List select action.
            // On a ChoiceList whose selectMode is not 2, it is swapped for that list's own
            // selectCommand, so the MenuCommand switch below can dispatch it by id.
            if (command.getLabel().length() == 0 && command.getCommandType() == 1 && displayable instanceof ChoiceList
                    && ((ChoiceList) displayable).selectMode != 2) {
                command = ((ChoiceList) displayable).selectCommand;
            }
            // MenuCommands are settled entirely in this switch and then return. Plain Commands go
            // on to the handlers below. If this block throws, the home screen is shown and the
            // same command is still passed on below.
            if (command instanceof MenuCommand) {
                MenuCommand menuCommand = (MenuCommand) command;
                switch (menuCommand.id) {
                    case 600: {
                        // Insert the chosen entry into the text screen it was opened from
                        int listIndex;
                        if ((listIndex = ((List) displayable).getSelectedIndex()) == -1) {
                            this.display.setCurrent((Displayable) this.screenStack.pop());
                            break;
                        }
                        // List positions map one-to-one onto HistoryStore.textEntries. Every
                        // delete or edit below must change both at the same index, or later
                        // selections pick the wrong text.
                        String prevString = (String) HistoryStore.textEntries.elementAt(listIndex);
                        Displayable prevScreen = (Displayable) this.screenStack.pop();
                        try {
                            if (prevScreen instanceof TextBox) {
                                TextBox textBox = (TextBox) prevScreen;
                                // When the text does not fit the remaining capacity, the caller is
                                // pushed back, so the stack still ends with the screen that opened
                                // this list.
                                if (prevString.length() > textBox.getMaxSize() - textBox.size()) {
                                    this.showMessage(LocaleStrings.get(142), (Displayable) null);
                                    this.screenStack.push(textBox);
                                    break;
                                }
                                // Inserting at the caret can throw on some implementations.
                                // Appending to the end is the fallback, and the capacity check
                                // above keeps that within bounds.
                                try {
                                    textBox.insert(prevString, textBox.getCaretPosition());
                                } catch (Exception insertError) {
                                    textBox.setString(textBox.getString() + prevString);
                                }
                            } else if (prevScreen instanceof Form) {
                                Form form = (Form) prevScreen;
                                // Only the first TextField in the form is used. Either the text is
                                // inserted and the loop stops, or the overflow notice is shown.
                                for (int i = 0; i < form.size(); ++i) {
                                    Item item;
                                    if ((item = form.get(i)) instanceof TextField) {
                                        TextField tf = (TextField) item;
                                        if (prevString.length() <= tf.getMaxSize() - tf.size()) {
                                            try {
                                                tf.insert(prevString, tf.getCaretPosition());
                                            } catch (Exception insertError) {
                                                tf.setString(tf.getString() + prevString);
                                            }
                                            break;
                                        }

                                        // The early return leaves the current screen showing the
                                        // notice, with the form pushed back for the next return.
                                        this.showNotice(LocaleStrings.get(142));
                                        this.screenStack.push(form);
                                        return;
                                    }
                                }
                            }
                        } catch (Exception error) {
                            // Any failure here resets input. The popped screen is not pushed back.
                            this.resetInput();
                            break;
                        }

                        this.display.setCurrent(prevScreen);
                        break;
                    }
                    case 601: {
                        int listIndex;
                        if ((listIndex = ((List) displayable).getSelectedIndex()) != -1) {
                            HistoryStore.textEntries.removeElementAt(listIndex);
                            ((List) displayable).delete(listIndex);
                        }
                        break;
                    }
                    case 602:
                        if (!HistoryStore.textEntries.isEmpty()) {
                            // The list is pushed before the confirmation is shown, because
                            // clearAllCommand pops it afterwards. Confirmation is only asked when
                            // there is something to clear.
                            this.screenStack.push((List) displayable);
                            AlertDialog.show(this.display, LocaleStrings.get(158), displayable, 0, 0, this.clearAllCommand);
                            break;
                        }
                        break;
                    case 603:
                        this.display.setCurrent((Displayable) this.screenStack.pop());
                        break;
                    case 604: {
                        int listIndex;
                        if ((listIndex = ((List) displayable).getSelectedIndex()) == -1) {
                            this.showNotice(LocaleStrings.get(80));
                            break;
                        }

                        this.screenStack.push(displayable);
                        String prevString = (String) HistoryStore.textEntries.elementAt(listIndex);
                        // The title "[index]" carries the entry's position to case 605, which
                        // parses it back. The capacity is the entry length plus 512, passed
                        // through maxTextSize; for a 40-character entry the request is 552.
                        TextBox textBox = new TextBox("[" + listIndex + "]", prevString, Platform.getInstance().maxTextSize(prevString.length() + 512), 0);
                        textBox.addCommand(new MenuCommand(LocaleStrings.get(82), (short) 605));
                        textBox.addCommand(new MenuCommand(LocaleStrings.get(86), (short) 606, 3, 3));
                        textBox.setCommandListener(this);
                        this.display.setCurrent(textBox);
                        break;
                    }
                    case 605: {
                        // The edited entry's index is kept in the title as "[index]"
                        TextBox textBox = (TextBox) displayable;
                        String title = textBox.getTitle();
                        String entryText = textBox.getString();
                        // This strips the brackets, so "[3]" yields 3. A title of any other form
                        // throws, and the outer catch returns to the home screen.
                        int entryIndex = Integer.parseInt(title.substring(1, title.length() - 1));
                        List list = (List) this.screenStack.pop();
                        // Clearing the text deletes the entry instead of storing an empty one.
                        if (StringUtil.isEmpty(entryText)) {
                            HistoryStore.textEntries.removeElementAt(entryIndex);
                            list.delete(entryIndex);
                        } else {
                            HistoryStore.textEntries.setElementAt(entryText, entryIndex);
                            // The list label is capped at 100 characters, while the vector keeps
                            // the full text.
                            if (entryText.length() > 100) {
                                entryText = entryText.substring(0, 100);
                            }

                            list.set(entryIndex, entryText, (Image) null);
                        }

                        this.display.setCurrent(list);
                        break;
                    }
                    case 606:
                        this.display.setCurrent((List) this.screenStack.pop());
                        break;
                    case 607:
                        this.saveHistoryEntry(((TextBox) displayable).getString(), this);
                        break;
                    case 608:
                        this.returnToHome();
                        break;
                    case 700: {
                        int listIndex;
                        if ((listIndex = ((List) displayable).getSelectedIndex()) != -1) {
                            String entryText = (String) HistoryStore.inputEntries.elementAt(listIndex);
                            // This assumes the top of the stack is the TextBox that opened the
                            // input list. Its text is replaced, not appended to.
                            TextBox textBox = (TextBox) this.screenStack.pop();
                            textBox.setString(entryText);
                            this.display.setCurrent(textBox);
                        }
                        break;
                    }
                    case 800: {
                        String phone = ((TextBox) displayable).getString();
                        // A non-empty number returns home before dialling with a "tel:" URI. An
                        // empty one only resets input.
                        if (phone != null && phone.length() != 0) {
                            this.returnToHome();
                            this.tryPlatformRequest("tel:" + phone);
                            break;
                        }

                        this.resetInput();
                        break;
                    }
                    case 900: {
                        int listIndex;
                        if ((listIndex = ((List) displayable).getSelectedIndex()) != -1) {
                            try {
                                String entryText = (String) HistoryStore.searchEntries.elementAt(listIndex);
                                // This assumes the stack top is a Form whose item 0 is a
                                // TextField. Any failure is swallowed and the display stays on the
                                // list.
                                Form form = (Form) this.screenStack.pop();
                                ((TextField) form.get(0)).setString(entryText);
                                this.display.setCurrent(form);
                            } catch (Exception error) {
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
        } catch (Exception e) {
            //fall through to handle command below...
            this.returnToHome();
        }

        try {
            ProgressDrawer page = this.getActivePage();
            if (displayable instanceof TextBox) {
                TextBox textBox = (TextBox) displayable;
                String inputText = textBox.getString();
                // Non-blank text builds a new page of download links from it. Blank text only
                // returns home.
                if (command == this.backCommand2) {
                    if (inputText != null && inputText.trim().length() > 0) {
                        LayoutContext targetPage = LayoutContext.create();
                        this.buildDownloadLinks(targetPage, ArgumentBuilder.build(inputText, (String) null, (String) null,
                                (String) null, (String) null, (String) null, (String) null), (byte) 1);
                        this.addPage((byte) 2, targetPage, (byte) 0);
                    }
                    this.returnToHome();
                    return;
                }

                if (command == this.sendTextCommand) {
                    ProgressDrawer current = this.getActivePage();
                    // While the page is in transition state 1, text goes to the incoming
                    // transition page rather than the active one.
                    LayoutContext targetPage = current.transitionState == 1 ? current.transitionPage : page.getActivePage();
                    targetPage.insertText(inputText.toCharArray());
                    this.returnToHome();
                } else if (command == this.backCommand) {
                    // When busy, the text is submitted through the dialog manager instance.
                    // Otherwise it only sets the input text.
                    if (this.isBusy()) {
                        DialogManager.getInstance(this).submitInput(inputText);
                    } else {
                        this.getDialogManager().setInputText(inputText, 0);
                    }
                    this.returnToHome();
                } else if (command == this.checkCommand) {
                    boolean found = false;
                    if (StringUtil.isNotEmpty(inputText)) {
                        found = this.getActivePage().findText(inputText);
                    }
                    this.returnToHome();
                    // The not-found notice is put after returnToHome, so it lands on the main
                    // screen.
                    if (!found) {
                        WebClient.mainScreen.putPage(LocaleStrings.get(184));
                    }
                } else if (command != this.cmdBackToMenu && command != this.closeCommand) {
                    if (command == this.bookmarkCommand) {
                        // Clearing keeps the TextBox current; only the text is emptied.
                        textBox.setString("");
                    } else if (command != this.cmdRetry && command != this.cmdOpen) {
                        if (command == this.homeCommand) {
                            // The current screen is pushed before the list is opened, so the
                            // list's handlers can pop back to this TextBox.
                            this.screenStack.push(this.display.getCurrent());
                            this.showSavedImages();
                        } else if (command == this.cmdQuit) {
                            this.saveHistoryEntry(textBox.getString(), (Displayable) null);
                        }
                    } else {
                        this.screenStack.push(this.display.getCurrent());
                        this.showCacheList();
                    }
                } else {
                    this.returnToHome();
                }

                // The view is refreshed after every TextBox command, including ones that leave the
                // TextBox showing.
                this.refreshView();
                return;
            }

            if (displayable instanceof List) {
                if (command != this.cmdBackToMenu && command != this.closeCommand) {
                    if (command == this.markCommand) {
                        ((List) displayable).getSelectedFlags(HistoryStore.selectedFlags);
                        this.handleFlags(HistoryStore.selectedFlags);
                    } else if (command == this.cmdDone) {
                        this.showPage(((List) displayable).getSelectedIndex());
                    } else if (command == this.deleteItemCommand) {
                        this.editCurrentUrl(((List) displayable).getSelectedIndex());
                    }
                } else {
                    // Leaving a list drops every saved screen, so no later pop returns to an old
                    // one.
                    if (this.screenStack != null) {
                        this.screenStack.removeAllElements();
                    }
                    this.returnToHome();
                }

                this.refreshView();
                return;
            }

            if (displayable instanceof Form) {
                Form form = (Form) displayable;
                if (command == this.cancelCommand || command == this.cmdBackToMenu || command == this.closeCommand) {
                    this.returnToHome();
                    return;
                }

                // Item 0 of any form reaching this point is treated as the URL or query field. For
                // backCommand3, item 1 must be the engine ChoiceGroup.
                TextField urlField = (TextField) form.get(0);
                if (command == this.backCommand3) {
                    ChoiceGroup protocolGroup = (ChoiceGroup) form.get(1);
                    String displayUrl = urlField.getString();
                    this.setTabItem(displayUrl, HistoryStore.searchEntries);
                    this.getOptionsPanel().selectEngine(protocolGroup.getSelectedIndex());
                    this.returnToHome();
                    // The engine index is read before the choice group is removed. The form then
                    // holds only the text field.
                    form.delete(1);
                    String finalUrl;
                    if ((finalUrl = this.getOptionsPanel().getSearchTemplate()) != null) {
                        // Every "%s" in the engine template is replaced by the encoded query. With
                        // the template "find?q=%s" and the query "cats", the "%s" gives way to the
                        // encoded form of "cats". A null template means nothing is loaded,
                        // although the query is still stored and the home screen is shown.
                        finalUrl = AlertDialog.replace(finalUrl, "%s", ArgumentBuilder.encode(displayUrl));
                        // A new page is added and the search URL is loaded into it, not into the
                        // current page.
                        this.loadUrlInWindow(finalUrl, 0, 9, this.addPage((byte) 0, (LayoutContext) null, (byte) 4));
                    }
                } else if (command == this.cmdRetry) {
                    this.screenStack.push(form);
                    this.showCacheList();
                } else if (command == this.bookmarkCommand) {
                    urlField.setString("");
                } else if (command == this.cmdQuit) {
                    this.saveHistoryEntry(urlField.getString(), (Displayable) null);
                } else if (command == this.homeCommand) {
                    this.screenStack.push(form);
                    this.showHistoryList();
                }
                return;
            }

            if (command == this.cmdBackToMenu || command == this.closeCommand) {
                this.returnToHome();
                return;
            }

            // This confirms the clear started in case 602. After the entries are dropped, the pop
            // discards the list that case pushed, so the stack keeps no stale list.
            if (command == this.clearAllCommand) {
                HistoryStore.textEntries.removeAllElements();
                this.display.setCurrent(this);
                this.screenStack.pop();
                return;
            }

            if (command == this.homeCommand2 || command == this.returnCommand) {
                this.display.setCurrent((Displayable) this.screenStack.pop());
                return;
            }
        } catch (Exception e) {
            this.returnToHome();
        }

    }

    public final void returnToHome() {
        // Each return to this screen bumps the active layout context's resumeCount, if a page and
        // context exist.
        this.display.setCurrent(this);
        ProgressDrawer page = this.getActivePage();
        LayoutContext activePage;
        if (page != null && (activePage = page.getActivePage()) != null) {
            ++activePage.resumeCount;
        }

    }

    /**
     * Handles an action that carries no sub-action and no data.
     */
    public final void dispatchAction(byte action) {
        // This passes -128 as subAction and null as data to handleAction.
        this.handleAction(action, (byte) -128, (Object) null);
    }

    public final void handleAction(byte action, byte subAction, Object data) {
        // Actions 112 and 111 have no case in the switch below, so this pre-step is all they do.
        // Action 112 frees what reclaimHeap frees and then asks the VM to collect garbage.
        if (action == 112) {
            reclaimHeap();
            System.gc();
            Runtime.getRuntime().gc();
        } else if (action == 111) {
            Tracker.instance.flush();
        }

        switch (action) {
            case -128:
                Audio.getInstance().play(subAction);
                return;
            case -127:
                // Actions -127, 16, 46, 52 and 74 go to the active page first. The fallback runs
                // only when the page does not consume them.
                if (!this.getActivePage().handleAction(action, (byte) -1, (Object) null)) {
                    this.clearStatus();
                    return;
                }
                break;
            case -126:
                this.getDialogManager().handleAction((int) subAction);
                return;
            case -124:
                this.getActivePage().applyToItem(this.getActivePage().getFocusedItem(), subAction);
                return;
            case -122:
                // With no current loader the action is ignored.
                if (PageLoader.current == null) {
                    return;
                }

                PageLoader.current.handleAction(subAction);
                return;
            case -121:
                this.getActivePage().context.handleAction(subAction);
                return;
            case -120:
                this.sendCommand(subAction, data);
                return;
            // These three actions are accepted and do nothing.
            case -103:
            case -102:
            case -101:
                return;
            case -100:
                this.showMainMenu();
                return;
            case -98:
                String[] params;
                // With null data the action is ignored.
                if ((params = (String[]) data) != null) {
                    this.showDownloadMenu(this.getActivePage(), params, (byte) 1);
                    return;
                }
                break;
            case -97:
                String skinMode = (String) data;
                String title;
                // Only the exact string "QWERTY" selects keyboard type 1. Anything else, null
                // included, selects 0. The choice is saved before device info is refreshed, and
                // the title is shown only when items holds exactly two entries.
                if ("QWERTY".equals(skinMode)) {
                    AppFlags.setKeyboardType(1);
                    title = LocaleStrings.get(482);
                } else {
                    AppFlags.setKeyboardType(0);
                    title = LocaleStrings.get(472);
                }

                AppFlags.save();
                DeviceInfo.update();
                if (this.items.size() == 2) {
                    this.putPage(title);
                    return;
                }
                break;
            case -96:
                LayoutContext linkDef;
                if ((linkDef = (LayoutContext) data) != null) {
                    this.getActivePage().handleSelection(linkDef);
                    return;
                }
                break;
            case -95:
                this.getActivePage().destroy();
                break;
            case -56:
                webClient.statusForm = new StatusForm(webClient, 3);
                this.display.setCurrent(webClient.statusForm);
                return;
            case -12:
                SystemHelper.shutdown();
                return;
            case 1:
                this.goStartPage();
                return;
            case 2:
                // A device with a soft keyboard and an inactive page gets an empty input dialog.
                // Otherwise the dialog opens prefilled with currentUrl.
                if (Platform.isAvailable() && DeviceInfo.softKeyboard && !WebClient.mainScreen.getActivePage().isActive()) {
                    DialogManager.getInstance(this).open((byte) 1);
                    return;
                }

                DialogManager.getInstance(this).openWithText(currentUrl, (byte) 1);
                return;
            case 4:
                this.showFavorites();
                return;
            case 5:
                this.showInputForm();
                return;
            case 6:
                this.addPageTab();
                return;
            case 7:
                this.loadUrl("ext:lp:lp_help", 0);
                return;
            case 8:
                this.loadUrl("ext:lp:lp_history", 0);
                return;
            case 9:
                UrlPrefixes.apply(this.getActivePage().getActivePage());
                return;
            case 11:
                // When forward navigation is refused, the restored view is shown instead.
                if (!this.getActivePage().navigate((byte) 1)) {
                    this.showRestored();
                    return;
                }
                break;
            case 12:
                this.getActivePage().navigate((byte) -1);
                return;
            case 13:
                this.startRefreshTask();
                return;
            case 14:
                this.loadCurrentPage();
                return;
            case 15:
                // Data is parsed as an int, falling back to 0 when unparsable.
                this.applyColorScheme(StringUtil.parseInt((String) data, 0), 31);
                return;
            case 16:
                if (this.getActivePage().handleAction(action, (byte) -1, data)) {
                    this.refreshView();
                    return;
                }

                this.applyPreference(data);
                return;
            case 21:
                this.resetState2();
                return;
            case 22:
                this.reloadAll();
                return;
            case 23:
                this.openHome();
                return;
            case 24:
                this.cancelMenu();
                return;
            case 25:
                this.closeOtherTabs();
                return;
            case 28:
                this.setZoomLarge();
                return;
            case 29:
                this.setZoomSmall();
                return;
            case 33:
                this.showPageInfo();
                return;
            case 34:
                this.showMenu();
                return;
            case 35:
                DialogManager dialogManager = DialogManager.getInstance(this);
                dialogManager.open((byte) 2);
                // The key handler ties the active layout context to the dialog manager just opened
                // in mode 2.
                this.keyHandler = new LayerRenderer(this.getActivePage().getActivePage(), dialogManager);
                return;
            case 36:
                this.showZoomMenu();
                return;
            case 38:
                this.showList(1);
                return;
            case 41:
                this.openLink(data);
                return;
            case 43:
                this.handleDownloadResult((Object[]) data);
                return;
            case 44:
                this.showHelpIndex();
                return;
            case 45:
                // The current selection is copied to hoverIndex before the drag state and tab
                // index change.
                this.hoverIndex = this.selectedIndex;
                this.setDragState((byte) 4, false);
                this.applyTabIndex(0);
                return;
            case 46:
                if (!this.getActivePage().handleAction(action, (byte) -1, (Object) null)) {
                    this.reloadPage(false);
                    return;
                }
                break;
            case 47:
                this.openSettings();
                return;
            case 48:
                this.showPageList();
                return;
            case 50:
                this.showDownloadMenu(this.getActivePage(), (String[]) data, (byte) 0);
                return;
            case 52:
                if (!this.getActivePage().handleAction(action, (byte) -1, (Object) null)) {
                    this.reloadPage(true);
                    return;
                }
                break;
            case 53:
                this.refreshMenu();
                return;
            case 54:
                this.checkAutoUpdate(0);
                return;
            case 55:
                // In MIDP, setting a null Displayable asks the device to move the application to
                // the background.
                this.display.setCurrent((Displayable) null);
                return;
            case 56:
                this.setDisplayMode(2);
                return;
            case 57:
                this.setDisplayMode(1);
                return;
            case 58:
                this.setDisplayMode(0);
                return;
            case 61:
                this.saveDataFile();
                return;
            case 62:
                this.showRestored();
                return;
            case 63:
                this.showAbout();
                return;
            case 64:
                this.savePage();
                return;
            case 65:
                SystemHelper.showInfo();
                return;
            case 66:
                // The link is followed only when DeviceInfo.serviceUrl is non-empty. Otherwise the
                // action does nothing.
                if (StringUtil.isNotEmpty(DeviceInfo.serviceUrl)) {
                    this.openUrl(DeviceInfo.serviceUrl);
                    return;
                }
                break;
            case 67:
                this.applyColorSchemeDefault(0);
                return;
            case 68:
                this.applyColorSchemeDefault(1);
                return;
            case 71:
                this.adjustViewport(0, 1);
                return;
            case 74:
                if (!this.getActivePage().handleAction(action, (byte) -1, data)) {
                    // When the page does not take the request, it is queued on the current page
                    // loader.
                    PageLoader.current.enqueue((PageRequest) data);
                    return;
                }
                break;
            case 75:
                this.setColorScheme(0);
                return;
            case 76:
                this.setColorScheme(1);
                return;
            case 77:
                this.setColorScheme(2);
                return;
            case 78:
                this.setColorScheme(3);
                return;
            case 79:
                this.setColorScheme(4);
                return;
            case 81:
                this.openUrlInput();
                return;
            case 82:
                this.openLinkTab((byte) 1);
                return;
            case 83:
                this.showBookmark();
                return;
            case 84:
                this.hideBookmark();
                return;
            case 85:
                this.clearBookmarkFlag();
                return;
            case 86:
                this.removeBookmark();
                return;
            case 87:
                this.markBookmarkRead();
                return;
            case 88:
                this.showWindowList();
                return;
            case 89:
                this.toggleFavorite();
                return;
            case 91:
                this.editCurrentUrl(1);
                return;
            case 94:
                this.editCurrentUrl(4);
                return;
            case 95:
                if (StringUtil.isNotEmpty(UrlPrefixes.defaultUrl)) {
                    this.openUrl(UrlPrefixes.defaultUrl);
                    return;
                }
                break;
            case 97:
                this.showFileMenu();
                return;
            case 98:
                this.selectPage(subAction);
                return;
            case 99:
                this.resetState();
                return;
            case 100:
                this.applySettings(data);
                return;
            case 102:
                this.getActivePage().handleScrollBy(-1, -1);
                return;
            case 103:
                this.onDownloadSave((LayoutContext) data);
                return;
            case 104:
                this.showSecondMenu();
                return;
            case 105:
                this.openDownloadPage((LayoutContext) data);
                return;
            case 106:
                this.showUrlInputBox();
                return;
            case 108:
                this.startDownload((LayoutContext) data);
                return;
            case 120:
                this.showAddressBar(this.getActivePage());
                return;
            case 121:
                this.restoreState(data);
                return;
            case 122:
                this.getActivePage().getActivePage().rebuild();
                this.refreshView();
                return;
            case 123:
                // Actions 123 and 124 act only when back navigation is possible.
                if (this.getActivePage().canNavigateBack()) {
                    this.goBackPage();
                    return;
                }
                break;
            case 124:
                if (this.getActivePage().canNavigateBack()) {
                    this.showNavigationMenu();
                    return;
                }
        }

    }

    private void toggleFavorite() {
        boolean isFav = AppState.getInstance().isEnabled();
        // The message is chosen from the state before toggling: 167 when the state was enabled,
        // 168 otherwise.
        this.showMessage(LocaleStrings.get(isFav ? 167 : 168), (Displayable) null);
        (AppState.getInstance()).toggle();
    }

    private void markBookmarkRead() {
        int idx;
        // An index of -1 means the active page is not known to ScreenManager, and nothing changes.
        // The same holds for the other bookmark actions below.
        if ((idx = ScreenManager.indexOf(this.getActivePage().getActivePage())) != -1) {
            ScreenManager.getInstance().setState(idx, 1);
        }

    }

    private void removeBookmark() {
        int idx;
        if ((idx = ScreenManager.indexOf(this.getActivePage().getActivePage())) != -1) {
            ScreenManager.getInstance().remove(idx);
        }
    }

    private void clearBookmarkFlag() {
        int idx;
        if ((idx = ScreenManager.indexOf(this.getActivePage().getActivePage())) != -1) {
            ScreenManager.getInstance().setState(idx, 0);
        }

    }

    private void hideBookmark() {
        int idx;
        if ((idx = ScreenManager.indexOf(this.getActivePage().getActivePage())) != -1) {
            ScreenManager.getInstance().hide(idx);
        }
    }

    private void showBookmark() {
        int idx;
        if ((idx = ScreenManager.indexOf(this.getActivePage().getActivePage())) != -1) {
            ScreenManager.getInstance().show(idx);
        }
    }

    /**
     * Data is Object[]: item 0 is the page info array, item 1 the arguments for startLoad, and an
     * optional String at item 2.
     */
    private void restoreState(Object data) {
        Object[] data2;
        if ((data2 = (Object[]) data) != null) {
            Object[] pageInfo = (Object[]) data2[0];
            if (data2.length > 2 && data2[2] != null) {
                // The String is stored against pageInfo[13], and that slot is then cleared.
                StringResources.put((Object[]) pageInfo[13], (String) data2[2]);
                pageInfo[13] = null;
            }

            // Loading starts only when pageInfo[0] is non-empty.
            if (StringUtil.isNotEmpty((String) pageInfo[0])) {
                this.startLoad(pageInfo, (Object[]) data2[1]);
            }
        }

    }
}
