package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

// Browser screen: local pages, colour scheme settings and the download and save pages.
public class BrowserScreen extends AppScreen implements CommandListener
{

    public WebClient webClient = null;
    public Display display = null;

    public Vector items = new Vector(4);
    public byte mode = -1;

    public int selectedIndex = -1;

    public int hoverIndex = -1;

    public static byte activeMode = -1;
    public static byte displayMode2 = 0;
    public static byte loadState = 0;
    public static int backgroundColor = 16777215;

    private boolean busy = false;

    public PageBuffer currentPage = null;

    private PageBuffer backWidget = null;

    public Vector entries = null;

    public byte[] pageData = null;

    private static boolean autoUpdateChecked = false;

    public Image[] icons= new Image[24];

    int cachedWidth = 0;
    int cachedHeight = 0;

    int[] pageSizes = new int[2];

    public short lastError = 0;

    public static boolean showImages=true;

    public static boolean cacheEnabled = true;

    public MenuCommand backCommandTarget;
    public MenuCommand cmdReload;
    private Command backCommand2;
    public MenuCommand renameMenu;
    public MenuCommand cmdNew;
    public MenuCommand cmdExit;
    public Command backCommand;
    public Command quitCommand;
    public Command bookmarkCommand;
    public Command cmdRetry;
    public Command saveCommand2;
    public Command cmdOpen;

    // Shade levels for the background pattern, indexed by the shade setting
    private static int[] colorSteps = {0, 51, 102, 153, 204};

    public byte dragState = 0;

    public UrlPrefixes optionsPanel = null;

    // Builds a local "ext:lp:" page from stored records; falls back to the built-in help and history pages.
    public final ImageBundle buildLocalPage(String name) {
        PageRecord record = null;
        ImageBundle page = null;
        try {
            // "ext:lp:" is 7 characters, so "ext:lp:lp_help" and "lp_help" both reduce to
            // "lp_help".
            name = name.startsWith("ext:lp:") ? name.substring(7) : name;
            record = UrlPrefixes.createRecord();
            Vector records = PageParser.findRecords(getPageLoader().store, name, record, this);
            // Only a record taken from the results is released in finally; it is released even if
            // filling the page throws.
            record = null;
            if (records != null && records.size() > 0) {
                record = (PageRecord) records.elementAt(0);
            }
            if (record != null) {
                ImageBundle created;
                (created = ImageBundle.createWithStyle(2, 4)).setUrl(new StringBuffer().append("ext:lp:").append(name).toString());
                created.flags |= 4;
                created.setFlag(9);
                created.setFlag(14);
                created.setArea(errorCode, screenWidth, contentHeight - errorCode);
                created.setViewSize(cachedWidth2, contentHeight - created.top);
                optionsPanel.fillPage(created, record);
                page = created;
            }
        } catch (Exception e) {
        } finally {
            TapDetector.releaseRecord(record);
        }
        if (page == null) {
            (page = ImageBundle.create()).setFlag(9);
            // The prefix is added back so the built-in help and history pages match whichever form
            // the caller passed. Any other unknown name returns an empty page with only flag 9
            // set.
            if ("ext:lp:lp_help".equals(new StringBuffer().append("ext:lp:").append(name).toString())) {
                page.setUrl("ext:lp:lp_help");
                byte[] data = ResourceStore.helpPageData();
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    DataInputStream input = new DataInputStream(stream);
                    StreamReader reader = new StreamReader(stream);
                    PageParser parser;
                    (parser = new PageParser(this, getCurrentWindow(), page, input, reader)).readHeader();
                    parser.parse();
                    parser.close();
                } catch (Exception e) {
                }
            } else if ("ext:lp:lp_history".equals(new StringBuffer().append("ext:lp:").append(name).toString())) {
                page.setUrl("ext:lp:lp_history");
                try {
                    page.clear();
                    page.setTitle(LocaleStrings.get(57));
                    page.setFlag(13);
                    getPageLoader();
                    UrlPrefixes.buildHistoryPage(page);
                } catch (Exception e) {
                }
            }
        }
        return page;
    }

    private final void handleDownloadResult(Object[] downloadInfo) {
        // Slots 5 and 6 hold parallel arrays of meta names and values.
        String[] metaNames = (String[]) downloadInfo[5];
        String[] metaValues = (String[]) downloadInfo[6];

        try {
            String fileNameMeta = ContentUtil.getValue(metaNames, metaValues, "ext:num");
            String fileSizeStr = ContentUtil.getValue(metaNames, metaValues, "txt");
            String redirectUrl = ContentUtil.getValue(metaNames, metaValues, "url");

            TapDetector.pendingNumber = fileNameMeta;
            TapDetector.pendingText = fileSizeStr;
            // The background task starts before either branch, so it runs whether or not a
            // redirect follows.
            new TaskThread(10, this).start();

            // A redirect URL replaces action 12.
            if (StringUtil.isNotEmpty(redirectUrl)) {
                loadUrl(redirectUrl, 0);
                return;
            }

            dispatchAction((byte) 12);
        } catch (Exception e) {
        }
    }

    private final void nextColorScheme() {
        // Wraps to the first scheme: with 4 schemes, scheme 3 goes to 0.
        applyColorScheme((DeviceInfo.colorScheme + 1) % DeviceInfo.colorSchemeCount(), 31);
    }

    // A manual check always runs; the automatic one runs once per session after the configured interval.
    public final boolean checkForUpdate(int trigger) {
        boolean requested = false;
        if (trigger == 0) {
            requestUrl("t:cp:", 0, 12, getActivePage());
            return true;
        }
        // An interval of 0 turns the automatic check off. The static flag limits it to once while
        // this class is loaded, even if later checks are due.
        if (!autoUpdateChecked && System.currentTimeMillis() - HistoryStore.lastCheckTime > DeviceInfo.updateInterval
                && DeviceInfo.updateInterval != 0L) {
            // The time is stored before the request is sent, so a failed request still waits a
            // full interval.
            HistoryStore.lastCheckTime = System.currentTimeMillis();
            autoUpdateChecked = true;
            requested = true;
            requestUrl("t:acp:", 0, 12, getActivePage());
        }
        return requested;
    }

    public static int screenWidth = 0;
    public static int cachedWidth2 = 0;
    public static int contentHeight = 0;
    public static int contentTop = 0;

    public static byte errorCode = 0;

    public static int[] cursorPosition = new int[2];

    public static int[] barEdges = new int[2];
    public static int[] bodyBounds = new int[2];

    public static int counter = 0;

    public static String platformName = "java";

    public static boolean skipCheck = false;

    public static String buildNumber = "70";
    public static String versionName = "8.3.0.154";
    public static short localeCode = 1033;

    private final void openDownloadPage(ImageBundle page) {
        String[][] values;
        // The file name comes from the page's "dwfn" field, the same one buildSavePage creates.
        String fileName = ContentUtil.getValue((values = page.form.getValues())[0], values[1], "dwfn");

        PageLoader loader = new PageLoader(this);

        loader.startDownload(PageLoader.saveDirectory, fileName, getCurrentWindow().pendingData);
    }

    private final void showInputBox() {
        int maxSize = Platform.getInstance().maxTextLength(512);
        TextBox box;
        (box = new TextBox(LocaleStrings.get(687), "", maxSize, 4)).addCommand(backCommand2);
        box.addCommand(cmdOpen);
        box.addCommand(bookmarkCommand);
        box.addCommand(cmdRetry);
        box.addCommand(quitCommand);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    /**
     * The check finds the suffix anywhere in the lowercased text, not only at the end, so
     * "x.jar?id=1" matches. Empty or null input is false.
     */
    public static boolean isDownloadableFile (String url) {
        String[] downloadableFileSuffixes = new String[] {".jar", ".jad"};

        for (int i = 0; !StringUtil.isEmpty(url) && i < downloadableFileSuffixes.length; i++) {
            if (url.toLowerCase().indexOf(downloadableFileSuffixes[i]) != -1) {
                return true;
            }
        }

        return false;
    }

    private static boolean isJadMimeType (String mimeType) {
        if (!StringUtil.isNotEmpty(mimeType)) {
            return false;
        }

        // Matches the JAD descriptor and JAR archive MIME types, ignoring case.
        if (mimeType.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor")
                || mimeType.toLowerCase().equals("application/java-archive")) {
            return true;
        }

        return false;
    }

    public static String fixFileName(String fileName) {
        if (Platform.needsSafeJarNames() && isDownloadableFile(fileName)) {
            try {
                // Every dot is replaced, so "game.jar" becomes "game_jar". This applies only where
                // the platform requires it.
                fileName = fileName.replace('.', '_');
            } catch (Exception e) {
            }
            return fileName;
        }

        return fileName;
    }

    public final void showHome() {
        showFileBrowser(2, 0);
    }

    private void buildSavePage(BrowserWindow option2, byte[] option1, byte[] downloadInfoIds, String url, boolean fileNames) {

        BrowserWindow messageType2 = new BrowserWindow(this);
        ImageBundle messageType1;

        (messageType1 = ImageBundle.create()).editable = true;
        messageType1.setType(7);
        messageType2.addPage(messageType1);

        try {
            option2.pushWindow(messageType2);
        } catch (Exception e) {
        }

        try {

            messageType1.name = url;
            messageType1.beginPage();
            messageType1.beginBody();
            messageType1.appendBytes(option1);
            messageType1.appendText(LocaleStrings.get(629));
            byte[] downloadFileName = TapDetector.toBytes("dwfn");
            int tabWidth = TapDetector.fontHeight(activeMode) + 4;
            messageType1.addTextField(0, downloadFileName, null, downloadInfoIds, cachedWidth2, tabWidth, 1024, 1, 0, false, false, false, false);

            messageType1.appendText(LocaleStrings.get(631));
            int messageType3 = messageType1.beginForm(TapDetector.toBytes(url), 1, 0, null, null);
            byte[] parent2 = TapDetector.toBytes("dwurl");
            String url2;
            // Saving a page uses the page-save directory; downloads use the general save
            // directory.
            if (url.equals("ext:pagesave")) {
                url2 = PageLoader.pageSaveDirectory;
            } else {
                url2 = PageLoader.saveDirectory;
            }

            // Also a reference comparison: the localized root label replaces the path only when
            // the directory holds the literal "/" instance.
            byte[] folderName = TapDetector.toBytes(url2 == "/" ? LocaleStrings.get(632) : url2);
            messageType1.addPathField(messageType3, parent2, parent2, folderName, folderName, null, -1, cachedWidth2, tabWidth, 2, 0);
            messageType1.addSubmit(messageType3, "down", new String(option1, "UTF-8"), activeMode);
            messageType1.setStyle("color:#f00;");

            messageType1.newLine();
            messageType1.newLine();
            messageType1.appendText(StringUtil.concat("  ", LocaleStrings.get(653)));
            messageType1.newLine();

            // The extra notice is shown only when file names were changed for the platform.
            if (fileNames) {
                messageType1.setStyle("color:#f00;");
                messageType1.appendText(StringUtil.concat(LocaleStrings.get(640), LocaleStrings.get(641)));
                messageType1.newLine();
            }

            messageType1.setStyle("color:#f00;");
            messageType1.appendText(LocaleStrings.get(657));
            messageType1.newLine();

            messageType1.setStyle("color:#f00;");
            messageType1.appendText(LocaleStrings.get(654));
            messageType1.newLine();

            messageType1.setStyle("color:#f00;");
            messageType1.appendText(LocaleStrings.get(655));
            messageType1.newLine();

            messageType1.setStyle("color:#f00;");
            messageType1.appendText(LocaleStrings.get(656));
            messageType1.newLine();

            messageType1.endBody();
            messageType1.endPage();
        } catch (Exception e) {
        }

        messageType2.setCommands(null, renameMenu);

        refresh();
     }

    public final void onPageSave(ImageBundle messageType1) {
        if (messageType1.name.equals("ext:pagesave")) {
            showFileBrowser(1, 1);
        } else {
            showFileBrowser(1, 0);
        }
    }

    private final void onDownloadSave(ImageBundle messageType1) {
        // This compares references, not text. It passes only when the page name is the same
        // literal instance, as passed to showDownloadPage from handleUcBatchDownload.
        if (getActivePage().getPage().name != "ext:dwsave") {
            return;
        }

        try {
            if (saveDownloadedFiles(getCurrentWindow().downloadInfo, messageType1)) {
                closeDownloadPage();
                setState(2);

                PageLoader.current.refreshList();
            }
        } catch (Exception e) {
            if (e.toString().trim().equals("java.lang.Exception: exist")) {
                showMessage(LocaleStrings.get(636), (Displayable) null);
            } else {
                showSaveError();
            }
        }
    }

    public final void showSaveError() {
        getActivePage().showAlert(new String[] {LocaleStrings.get(634), LocaleStrings.get(635)}, 1, LocaleStrings.get(637));

        refresh();
    }

    private boolean saveDownloadedFiles(Object downloadInfo, ImageBundle currentRecord) {
        boolean combo = false;

        // The state is set before the null check, so it changes even when nothing is saved.
        setState(1);

        if (PageLoader.current == null) {
            return false;
        }

        Object time = null;

        // A single download arrives as String[], a batch as String[][]. Any other type saves
        // nothing and returns false.
        if (downloadInfo instanceof String[]) {
            if (currentRecord == null) {

                time = downloadInfo;
            } else {
                String[][] pageContent = currentRecord.form.getValues();

                // The name typed on the page replaces slot 3 before the download is queued.
                // Without a form, the info is queued as passed.
                downloadInfo = findPropertyValue(ContentUtil.getValue(pageContent[0], pageContent[1], "dwfn"), downloadInfo);
                time = downloadInfo;
            }

            PageLoader.addDownload((String[]) time, PageLoader.saveDirectory);

            return true;
        } else if (downloadInfo instanceof String[][]) {

            if (currentRecord == null) {
                return false;
            }

            String[][] pageContent = currentRecord.form.getValues();

            Exception error = null;
            combo = false;
            // Every ticked file is attempted even after one fails. Only the first exception is
            // reported, and the method still returns true if any file was queued.
            for (int i = 0; i < ((String[][]) downloadInfo).length; ++i) {
                try {
                    // Only the files whose checkbox is ticked on the page are saved
                    if (!ContentUtil.getValue(pageContent[0], pageContent[1], StringUtil.concat("file", new String("")+i)).equals("")) {

                        PageLoader.addDownload(((String[][]) downloadInfo)[i], PageLoader.saveDirectory);

                        combo = true;
                    }
                } catch (Exception e) {

                    error = error == null ? e : error;
                }
            }

            if (error != null) {

                // The "exist" case is told apart from other failures only by the exception's text,
                // so that message must stay exactly "exist".
                if (error.toString().trim().equals("java.lang.Exception: exist")) {
                    showMessage(LocaleStrings.get(493), (Displayable) null);
                } else {

                    showSaveError();
                }
            } else if (!combo) {

                showMessage(LocaleStrings.get(494), (Displayable) null);
            }

            return combo;
        }

        return false;
    }

    // Puts the file name entered on the save page into slot 3 of the download info.
    private static Object findPropertyValue(String name, Object downloadInfo) {

        // An empty or missing name leaves the download info untouched.
        if (name == null || name.length() <= 0) {
            return downloadInfo;
        }

        String[] downloadInfoArray = (String[]) downloadInfo;

        if (downloadInfoArray.length < 3) {
            return downloadInfo;
        }

        try {
            if (downloadInfoArray[3] != name) {
                downloadInfoArray[3] = name;
            }
        } catch (Exception e) {

        }

        return downloadInfo;
        }

    public final void closeDownloadPage() {
        getActivePage().clearPages();
        refresh();

        if (getCurrentWindow() != null) {

            // Dropping these references lets freeMemory reclaim the downloaded data.
            getCurrentWindow().downloadInfo = null;
            getCurrentWindow().pendingData = null;
        }

        Platform.freeMemory();
    }

    private final void reloadPage(boolean messageType2) {

        // The scheme is captured before the stores are reset or reloaded. A change is then
        // detected and only the caches are cleared, since saving and redrawing follow below.
        byte oldDisplayMode = DeviceInfo.colorScheme;

        if (messageType2) {

            // A full reset clears stores 0 and 3, resets store 5 and restores default settings.
            // Otherwise the settings are only reloaded.
            HistoryStore.clearStore((byte) 0);
            HistoryStore.clearStore((byte) 3);
            HistoryStore.resetStore((byte) 5, true);

            HistoryStore.flush();
            DeviceInfo.restoreDefaults();

            clearPageImages();
        } else {

            clearPageImages();

            DeviceInfo.reload();

        }

        if (oldDisplayMode != DeviceInfo.colorScheme) {

            applyColorScheme(DeviceInfo.colorScheme, 4);
        }

        updateLayout();

        resetView();
        TapDetector.reset();

        DeviceInfo.save();
        BrowserWindow.resetCache();

        getActivePage().clearPages();

        showMainMenu();
    }

    private void clearPageImages()
    {
        for (int messageType1 = 0; messageType1 < icons.length; messageType1++) {
            icons[messageType1] = null;
        }
        // Zeroed sizes force the images to be measured and rebuilt on next use.
        cachedHeight = 0;
        cachedWidth = 0;
        pageSizes[0] = 0;
        pageSizes[1] = 0;
    }

    public final void showMainMenu() {
        BrowserWindow window = new BrowserWindow(this, (byte) 1);
        PageBuffer cmd2;

        (cmd2 = new PageBuffer(2, 2, this)).addItem(LocaleStrings.get(359), (byte) 46, null);
        cmd2.addItem(LocaleStrings.get(360), (byte) 52, null);
        window.setMenu(cmd2);

        ImageBundle bundle1;
        (bundle1 = ImageBundle.create()).setType(2);
        window.addPage(bundle1);

        setCurrentWindow(window);
        activatePage(bundle1);
        refresh();
    }

    private final void showFavorites() {
        String url = "lp_favor";
        ImageBundle bundle1;

        if ((bundle1 = openLocalPage(url)) != null) {
            getCurrentWindow().addPage(bundle1);
            getCurrentWindow().update();
            refresh();
        }
    }

    private final void setDisplayMode(int cmd) {
        DeviceInfo.displayMode = (byte) cmd;
        DeviceInfo.save();

        updateLayout();
        refresh();
    }

    private void setColorScheme(int messageType2) {
        // Levels outside 0..4 fall back to 0. Storing an unchanged level is skipped, so nothing is
        // saved or redrawn.
        messageType2 = messageType2 >= colorSteps.length || messageType2 < 0 ? 0 : messageType2;

        if (DeviceInfo.shadeLevel == messageType2) {
            return;
        }

        DeviceInfo.shadeLevel = (byte) messageType2;
        DeviceInfo.save();

        if (Platform.supportsAlpha()) {
            // Both cached shade images depend on the level and are rebuilt on next use.
            icons[20] = null;
            icons[16] = null;
        }

        refresh();
    }

    // Tiles a translucent shade over the given area.
    public final void paintBackground(PaintContext downloadInfo1, int messageType2, int option1, int downloadInfoIds, int currentPage, boolean option2) {

        // Shade level 0 or no alpha support draws nothing.
        if (DeviceInfo.shadeLevel <= 0 || !Platform.supportsAlpha() || !Platform.supportsAlphaDraw()) {
            return;
        }

        int option3;
        boolean option4;

        option3 = colorSteps[DeviceInfo.shadeLevel];
        option4 = option2;
        int currentWindow = currentPage;
        int currentRecord = downloadInfoIds;
        int downloadInfo = option1;
        int ss = messageType2;

        PaintContext fileNameArrayArray = downloadInfo1;
        BrowserScreen messageType1 = this;
        if (Platform.supportsAlpha() && Platform.supportsAlphaDraw()) {
            // The 16 by 16 shade tile is built once and kept in icons[20]. setColorScheme clears
            // that slot so the next paint rebuilds it at the new level.
            if (messageType1.icons[20] == null) {
                try {
                    Image background = null;
                    Graphics messageType4 = null;

                    (messageType4 = (background = Image.createImage(16, 16)).getGraphics()).setColor(0x000000);
                    messageType4.fillRect(0, 0, 16, 16);
                    messageType1.icons[20] = ImageFactory.createShade(option3, background);
                } catch (Exception e) {
                }
            }

            fileNameArrayArray.save();

            // With option2 the clip is intersected through the paint context; otherwise the raw
            // clip is replaced. Either way, save and restore bracket the change.
            if (option4) {
                fileNameArrayArray.clipRect(ss, downloadInfo, currentRecord, currentWindow);
            } else {
                fileNameArrayArray.graphics.setClip(ss, downloadInfo, currentRecord, currentWindow);
            }

            int w = messageType1.icons[20].getWidth();
            int h = messageType1.icons[20].getHeight();

            // Tiles start at the area's corner and step by the tile size. The clip trims tiles
            // that overrun the right or bottom edge.
            for (int x = ss; x < ss + currentRecord; x += w) {
                for (int y = downloadInfo; y < downloadInfo + currentWindow; y += h) {
                    if (option4) {
                        // 20 is Graphics.TOP | Graphics.LEFT, so each tile is placed by its
                        // top-left corner.
                        fileNameArrayArray.drawImage(messageType1.icons[20], x, y, 20);
                    } else {
                        fileNameArrayArray.graphics.drawImage(messageType1.icons[20], x, y, 20);
                    }
                }
            }

            fileNameArrayArray.restore();
        }
    }

    // Switches to the given colour scheme; the flag bits choose which caches and views are refreshed.
    public final int applyColorScheme(int messageType2, int messageType1)
    {

        int fileName = DeviceInfo.findScheme(messageType2);

        if (fileName >= 0) {
            if ((messageType1 & 1) == 1 && DeviceInfo.colorScheme != fileName) {

                DeviceInfo.colorScheme = (byte) fileName;
                DeviceInfo.save();
            }

            // The link style follows the current palette on every call, even when bit 1 is clear
            // and the scheme is not saved.
            ImageBundle.linkStyle = new StringBuffer().append("color:#").append(Integer.toHexString(DeviceInfo.palette[142])).append(";").toString();

            if (BitUtil.hasFlag(messageType1, 2)) {
                clearPageImages();
            }

            if (BitUtil.hasFlag(messageType1, 4)) {

                ImageUtil.clearCache(2, null);
                BrowserWindow.resetCache();
            }

            if (BitUtil.hasFlag(messageType1, 8)) {
                refresh();
            }

            if (BitUtil.hasFlag(messageType1, 16)) {
                DeviceInfo.applyPalette();
            }
        }

        return fileName;
    }

    public final int applyColorSchemeDefault(int messageType2) {
        return applyColorScheme(messageType2, 31);
    }

    private final void showAddressBar(BrowserWindow fileNameArrayArray) {
        int x;

        if (!AppFlags.isEnabled() || fileNameArrayArray.hasOverlay()) {
            return;
        }

        if (backWidget == null)
            createAddressBar();

        // The popup is centred on the width of a fixed sample label and placed 5 pixels above the
        // body's top edge.
        x = (cachedWidth2 - TapDetector.stringWidth(activeMode, "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd")) / 2;

        fileNameArrayArray.showPopup(null, x, bodyBounds[0] - 5, backWidget);
        refresh();
    }

    private void createAddressBar() {
        if (backWidget != null) {
            backWidget = null;
        }

        backWidget = new PageBuffer(12, -125, this);
        AppFlags.register(backWidget);
    }

    public final void showDownloadMenu(BrowserWindow documentCurrentNode, String[] downloadInfo) {
        showDownloadDialog(documentCurrentNode, downloadInfo, (byte) 0);
    }

    private void showDownloadDialog(BrowserWindow messageType1, String[] fileNameArray, byte messageType2) {

        try {
            BrowserWindow target = messageType1 == null ? getActivePage() : messageType1;

            String[] messageType4 = new String[7];

            // Copying into a seven-slot array leaves the absent trailing fields null, so a
            // six-field array from parseDownloadParams can be passed. An input longer than seven
            // throws, and the catch below then shows nothing.
            System.arraycopy(fileNameArray, 0, messageType4, 0, fileNameArray.length);

            String[] fileNameArrayArray1 = ArgumentBuilder.buildInfo(messageType4[0], messageType4[1], messageType4[2], messageType4[3], messageType4[4], messageType4[5], messageType4[6]);

            // Installable apps go through the download service when it is configured
            if (messageType2 == 0 && (isDownloadableFile(fileNameArray[0]) || isJadMimeType(fileNameArray[5]))
                    && UrlPrefixes.serviceMode == 1 && StringUtil.isNotEmpty(UrlPrefixes.serviceUrls[1])
                    && DeviceInfo.useDownloadService && PageFetcher.failureCount < 2) {
                if (fileNameArrayArray1 != null) {
                    // The service receives the page's label and link pairs as UTF strings. They
                    // are encoded and escaped into the client_data parameter.
                    ByteArrayOutputStream messageType8 = new ByteArrayOutputStream();
                    DataOutputStream messageType7 = new DataOutputStream(messageType8);

                    if (!isDownloadableFile(fileNameArrayArray1[0]) && !isJadMimeType(fileNameArrayArray1[5])) {
                        messageType7.writeUTF(LocaleStrings.get(124));
                    } else {
                        messageType7.writeUTF(LocaleStrings.get(123));
                    }

                    messageType7.writeUTF(StringUtil.join("ext:dwbywap:", "||", fileNameArrayArray1[0]));

                    if (Platform.supportsDownloadManager()) {
                        messageType7.writeUTF(LocaleStrings.get(125));
                        messageType7.writeUTF(buildDownloadLink("ext:add_dl/", fileNameArrayArray1));
                    }

                    messageType7.writeUTF(LocaleStrings.get(126));
                    messageType7.writeUTF("ext:back");

                    char[] messageType9 = CharEncoder.encode(messageType8.toByteArray());

                    String messageType10 = StringUtil.escape(new String(messageType9));

                    String fileNameArray2;
                    String messageType11;
                    if (StringUtil.isNotEmpty(fileNameArray2 = DataSource.extractName(StringUtil.escape(fileNameArrayArray1[3])))
                            && fileNameArray2.indexOf('.') != -1) {
                        // The type is the text after the first dot of the extracted name, so
                        // "a.b.jar" gives "b.jar". A name with no dot gives an empty string.
                        messageType11 = fileNameArray2.substring(fileNameArray2.indexOf('.') + 1);
                    } else {
                        messageType11 = "";
                    }

                    messageType11 = messageType11 == null ? "" : messageType11;

                    String[] messageType12 = { "ucparam_fr", "ucparam_pf", "ucparam_ve", "client_data", "caller", "request_id", "request_type", "language", "resource_type", "resource_name", "resource_url", "extra_info" };

                    // The values match the names above position by position. Reordering either
                    // array alone sends wrong parameters.
                    String[] messageType13 = { platformName, buildNumber, versionName, messageType10, "uc-java", "0", "0", String.valueOf(localeCode), messageType11, fileNameArrayArray1[3], fileNameArrayArray1[0], "size:" + fileNameArrayArray1[6] };

                    openUrl(ContentUtil.buildRequest(StringUtil.join("t:wsr", "|", UrlPrefixes.serviceUrls[1]), 1, 0, "UTF-8", null, 1, 0, messageType12, messageType13, null, null, null),
                            ContentUtil.wrapTarget(messageType1, 3, ContentUtil.createOption(3)));
                }
            } else {
                ImageBundle fileCount1 = ImageBundle.create();
                buildDownloadPage(fileCount1, fileNameArrayArray1, (byte) 0);
                target.addPage(fileCount1);
            }

            refresh();
        } catch (Exception e) {
        }
    }

    private void buildDownloadPage(ImageBundle bundle1, String[] messageType3, byte messageType4) {
        short cmd2 = 0;

        String messageType6 = null;

        try {
            String downloadInfoIds1 = messageType3[3];

            bundle1.beginPage();
            bundle1.beginBody();

            bundle1.setTitle(LocaleStrings.get(108));
            bundle1.appendText(" ");
            bundle1.setStyle("font-weight:bold;");
            bundle1.appendText(StringUtil.concat(LocaleStrings.get(122), ": "));

            bundle1.appendText(downloadInfoIds1);
            bundle1.newLine();

            if (!isDownloadableFile(messageType3[0]) && !isJadMimeType(messageType3[5])) {

                messageType6 = LocaleStrings.get(124);
                // These footer flags depend on the file kind: 5 for other files, 3 for installable
                // ones. 32 or 8 is added when the download manager link is present.
                cmd2 = 5;
            } else {
                messageType6 = LocaleStrings.get(123);
                cmd2 = 3;
            }

            bundle1.appendText("  ");

            if ((isDownloadableFile(messageType3[0]) || isJadMimeType(messageType3[5])) && Platform.supportsAppInstall()) {
                bundle1.beginLink(StringUtil.join("ext:dwbywap:", "||", messageType3[0]), null);
                bundle1.setStyle(ImageBundle.linkStyle);
                bundle1.appendText(StringUtil.concat(messageType6, LocaleStrings.get(135)));
            } else {
                bundle1.beginLink(StringUtil.join("ext:dwbywap:", "||", messageType3[0]), null);
                bundle1.setStyle(ImageBundle.linkStyle);
                bundle1.appendText(messageType6);
            }
            bundle1.endLink();

            bundle1.newLine();
            if (Platform.supportsDownloadManager()) {
                messageType6 = LocaleStrings.get(125);

                bundle1.appendText("  ");

                if (Platform.supportsAppInstall() && (isDownloadableFile(messageType3[0]) || isJadMimeType(messageType3[5]))) {
                    cmd2 |= 32;
                    bundle1.beginLink(buildDownloadLink("ext:add_dl/", messageType3), null);
                    bundle1.setStyle(ImageBundle.linkStyle);
                    bundle1.appendText(StringUtil.concat(messageType6, LocaleStrings.get(136)));
                } else {

                    bundle1.beginLink(buildDownloadLink("ext:add_dl/", messageType3), null);
                    bundle1.setStyle(ImageBundle.linkStyle);
                    bundle1.appendText(messageType6);
                    cmd2 |= 8;
                }

                bundle1.endLink();
                bundle1.newLine();
            }

            // Mode 0 adds a back link. Other modes leave it out.
            if (messageType4 == 0) {
                messageType6 = LocaleStrings.get(126);

                bundle1.appendText("  ");
                bundle1.beginLink("ext:back", null);
                bundle1.setStyle(ImageBundle.linkStyle);
                bundle1.appendText(messageType6);
                bundle1.endLink();
            }

            getPageLoader();
            UrlPrefixes.appendFooter(bundle1, cmd2);
            bundle1.endBody();
            bundle1.endPage();
        } catch (Exception e) {
        }
    }

    /**
     * Each field is escaped and joined with "||" after the prefix, so "ext:add_dl/" with {"u",
     * "n"} gives "ext:add_dl/u||n". splitAddDlParams reverses this.
     */
    public static String buildDownloadLink(String option1, String[] option2) {
        if (option2 == null) {
            return null;
        }

        StringBuffer messageType1;

        (messageType1 = new StringBuffer((option2.length << 1) + 1)).append(option1);

        for (int i = 0; i < option2.length; i++) {
            messageType1.append(StringUtil.escape(option2[i])).append(i == option2.length - 1 ? "" : "||");
        }

        return messageType1.toString();
    }

    private static String[] splitAddDlParams(String url) {
        // The caller must pass a URL that starts with "ext:add_dl/". The prefix length is cut off
        // without checking.
        String paramsString = url.substring("ext:add_dl/".length());
        String[] res = StringUtil.split(paramsString, "||", true);

        return res;
    }

    private void handleUcDownload(BrowserWindow option, String url) {
        String[] downloadInfo;
        String messageType2 = null;

        if (StringUtil.isEmpty(url)) {
            return;
        }

        try {
            // A string shorter than the prefix throws here and leaves the parameter null, which
            // the check below rejects.
            messageType2 = url.substring("ext:uc_dw:".length());
        } catch (Exception e) {

        }

        if (StringUtil.isEmpty(messageType2)) {
            return;
        }

        downloadInfo = parseDownloadParams(messageType2);

        if (downloadInfo == null) {
            return;
        }

        showDownloadDialog(option, downloadInfo, (byte)1);
    }

    // Splits a "|" separated download link; the first and fourth fields are swapped into place.
    private static String[] parseDownloadParams(String param) {

        String[] downloadInfo = new String[6];
        String[] buf;
        String temp;

        // An empty first field rejects the whole entry. The caller then returns or skips it.
        if (StringUtil.isEmpty((buf = StringUtil.split(param, "|", true))[0])) {
            return null;
        }

        int bufLen = buf.length;

        for (int i = 0; 4 >= bufLen && i < bufLen || 4 < bufLen && i < 4; ++i) {
            downloadInfo[i] = buf[i];
        }

        temp = downloadInfo[3];
        downloadInfo[3] = downloadInfo[1];
        downloadInfo[1] = temp;

        return downloadInfo;
    }

    private void handleUcBatchDownload(BrowserWindow option, String url) {
        String buf = null;
        String[] downloadInfoArray;
        Vector fileListVec;
        boolean flag = false;
        String[][] files;

        if (StringUtil.isEmpty(url)) {
            return;
        }

        try {
            buf = url.substring("ext:uc_dw_batch:".length());
        } catch (Exception e) {

        }

        if (StringUtil.isEmpty(buf)) {
            return;
        }

        // Batch entries are separated by "^". Entries that fail to parse are dropped, so the list
        // may be shorter than the link.
        downloadInfoArray = StringUtil.split(buf, "^", true);

        if (downloadInfoArray == null) {
            return;
        }

        fileListVec = new Vector();

        for (int i = 0; i < downloadInfoArray.length; ++i) {
            String[] info;

            if ((info = parseDownloadParams(downloadInfoArray[i])) != null) {
                fileListVec.addElement(info);
            }
        }

        files = new String[fileListVec.size()][];

        for (int i = 0; i < fileListVec.size(); ++i) {
            String fileNameFixed = null;

            files[i] = (String[])fileListVec.elementAt(i);

            // An entry with neither field 2 nor 3 is rebuilt from fields 0 and 1 alone.
            if (files[i][2] == null && files[i][3] == null) {
                files[i] = ArgumentBuilder.buildBasicInfo(files[i][0], files[i][1]);
            }

            if (files[i].length > 3 && StringUtil.isNotEmpty(files[i][3])) {
                fileNameFixed = fixFileName(files[i][3]);

                // The flag records that any file name was altered, so the save page adds a notice
                // about it.
                if (!fileNameFixed.equals(files[i][3])) {
                    files[i][3] = fileNameFixed;
                    flag = true;
                }
            }
        }

        showDownloadPage(option, LocaleStrings.get(628), "ext:dwsave", flag, files);
    }
}
