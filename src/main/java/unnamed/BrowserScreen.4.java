package unnamed;

import cn.uc.application.app.WebClient;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * This screen holds the open browser windows in items and handles their menu and list commands.
 */
public class BrowserScreen extends AppScreen implements CommandListener {
    public WebClient app = null;
    public Display display = null;
    /** 已打开的窗口 */
    public Vector items = new Vector(4);
    public byte mode = -1;
    /** 当前窗口在 items 中的下标 */
    public int selectedIndex = -1;
    public int hoverIndex = -1;
    public static byte displayMode = -1;
    public byte windowType;
    public static byte displayMode2 = 0;
    public static byte loadState = 0;
    public static byte screenState = 0;
    public static int backgroundColor = 0xFFFFFF;
    private boolean busy = false;
    public String homeUrl = Strings.get(196);
    public ScreenBuffer screenBuffer = null;
    public Vector entries = null;
    public byte[] rawData = null;
    public Hashtable lookupTable = null;
    public Image[] images = new Image[24];
    int counter = 0;
    int[] coords = new int[2];
    public short shortValue = 0;
    public static long startTime = 0L;
    public static boolean isActive = true;
    public static boolean isVisible = true;
    public static boolean isPaused = false;
    public static long lastTick;

    // 菜单命令
    public MenuCommand cmdSelect = new MenuCommand(Strings.get(417), (short) -1);
    public MenuCommand cmdCancel = new MenuCommand(Strings.get(424), (short) -1);
    public MenuCommand cmdHome = null;
    public MenuCommand cmdReload = null;
    public MenuCommand cmdSave = null;
    public MenuCommand cmdMenu = null;
    public MenuCommand cmdNew = null;
    public MenuCommand cmdHelp = null;
    public MenuCommand cmdExit = null;
    public MenuCommand cmdZoom = null;
    public MenuCommand cmdHistory = null;
    public MenuCommand cmdBack = null;

    public Command backCommand;
    private Command cmdDone;
    public Command cmdQuit;
    public Command cmdRetry;
    public Command cmdOpen;
    public Command cmdBackToMenu;
    public Command clearAllCommand;

    public byte keyState = 0;
    public int stateCode = 0;
    public byte activeMode = 0;
    public static byte phase = 0;
    public static short markerId = -1;
    public static int sequence = 0;
    public static byte status = 0;
    public static int total = 0;
    public static String message = "";

    private void applySettings(Object selectedItem) {
        
        boolean isKernelChanged = false;
            
        BrowserWindow bPage = getActivePage();
        LayoutContext activePage = (selectedItem == null ? bPage.getActivePage() : (LayoutContext) selectedItem);
        if (activePage != null) {
            /* 接受设置值 */
            String[][] formValues = activePage.form.getValues();
            // formValues[0] holds the field keys and formValues[1] holds the values at the same
            // index. For check-style fields an empty value means off. Numeric fields must parse as
            // a byte, or the exception leaves this method before save.
            for (int i = 0; i < formValues[0].length; i++) {
                if (("1").equals(formValues[0][i])) {
                    byte esi = Byte.parseByte(formValues[1][i]);
                    if (esi != DeviceInfo.layoutMode) {
                        isKernelChanged = true;
                        DeviceInfo.layoutMode = esi;
                    }
                } else if (("3").equals(formValues[0][i])) {
                    int esi = Byte.parseByte(formValues[1][i]);
                    if (esi != 0) {
                        if (DeviceInfo.lastConnectionMode != Byte.parseByte(formValues[1][i])) {
                            DeviceInfo.lastConnectionMode = Byte.parseByte(formValues[1][i]);
                        }
                    }
                    DeviceInfo.connectionMode = Byte.parseByte(formValues[1][i]);
                }
                else if (("12").equals(formValues[0][i])) {
                    DeviceInfo.maxImageSize  = Byte.parseByte(formValues[1][i]);
                } else if ("13".equals(formValues[0][i])) {
                    DeviceInfo.imageScale = Byte.parseByte(formValues[1][i]);
                } else if ("2".equals(formValues[0][i])) {
                    DeviceInfo.imageMode = Byte.parseByte(formValues[1][i]);
                } else if ("21".equals(formValues[0][i])) {
                    String tt = formValues[1][i];
                    if ("".equals(tt)) {
                        DeviceInfo.clearFlag(0);
                    } else {
                        DeviceInfo.setFlag(0);
                    }
                } else if ("22".equals(formValues[0][i])) {
                    String tt = formValues[1][i];
                    if ("".equals(tt)) {
                        DeviceInfo.clearFlag(1);
                    } else {
                        DeviceInfo.setFlag(1);
                    }
                } else if ("24".equals(formValues[0][i])) {
                    DeviceInfo.bitmapCache = !formValues[1][i].equals("");
                } else if ("6".equals(formValues[0][i])) {
                    DeviceInfo.showTitleBar = !formValues[1][i].equals("");
                } else if ("7".equals(formValues[0][i])) {
                    DeviceInfo.captchaMode = (byte)(formValues[1][i].equals("") ? 0 : 1);
                } else if ("ext:bh_bt".equals(formValues[0][i])) {
                    DeviceInfo.imageQuality = Byte.parseByte(formValues[1][i]);
                } else if ("14".equals(formValues[0][i])) {
                    DeviceInfo.fontLevel = Byte.parseByte(formValues[1][i]);
                } else if ("12".equals(formValues[0][i])) {
                    DeviceInfo.maxImageSize = Byte.parseByte(formValues[1][i]);
                } else if ("20".equals(formValues[0][i])) {
                    DeviceInfo.preloadMode = (byte)(formValues[1][i].equals("") ? 0 : 1);
                } else if ("25".equals(formValues[0][i])) {
                    DeviceInfo.compactMode = formValues[1][i].equals("");
                } else if ("ext:bh_uz".equals(formValues[0][i])) {
                    DeviceInfo.showButtonIcons = !(formValues[1][i].equals(""));
                } else if ("15".equals(formValues[0][i])) {
                    DeviceInfo.useGprs = "15".equals(formValues[1][i]) ? (byte) 1 : (byte) 0;
                } else if ("16".equals(formValues[0][i])) {
                    // Text equal to the preset placeholder string is stored as an empty proxy, so
                    // the placeholder itself is never saved as an address.
                    DeviceInfo.proxyServer = Strings.get(318).equals(formValues[1][i]) ? "" : formValues[1][i];
                } else if ("17".equals(formValues[0][i])) {
                    DeviceInfo.gprsProxy = Strings.get(322).equals(formValues[1][i]) ? "" : formValues[1][i];
                } else if ("18".equals(formValues[0][i])) {
                    DeviceInfo.networkType = Byte.parseByte(formValues[1][i]);
                } else if ("26".equals(formValues[0][i])) {
                    DeviceInfo.compression = !formValues[1][i].equals("");
                } else if ("29".equals(formValues[0][i])) {
                    DeviceInfo.cacheLevel = Byte.parseByte(formValues[1][i]);
                } else if ("30".equals(formValues[0][i])) {
                    DeviceInfo.autoRotate = !formValues[1][i].equals("");
                } else if ("31".equals(formValues[0][i])) {
                    DeviceInfo.keySound = !formValues[1][i].equals("");
                } else if ("10".equals(formValues[0][i])) {
                    byte newMode = Byte.parseByte(formValues[1][i]);
                    // Screens are invalidated only when the history mode really changes, which
                    // avoids a full redraw when the same value is saved again.
                    if (newMode != DeviceInfo.historyMode) {
                        DeviceInfo.historyMode = newMode;
                        ScreenManager.getInstance().invalidate(true);
                    }
                } else if ("33".equals(formValues[0][i])) {
                    DeviceInfo.screenMode = Byte.parseByte(formValues[1][i]);
                } else if ("28".equals(formValues[0][i])) {
                    DeviceInfo.timeoutLevel = Byte.parseByte(formValues[1][i]);
                } else if ("34".equals(formValues[0][i])) {
                    byte newValue = Byte.parseByte(formValues[1][i]);
                    // Flags are written to storage only on an actual change.
                    if (AppFlags.getMode() != newValue) {
                        AppFlags.setMode(newValue);
                        AppFlags.save();
                    }
                }
            }
            // Settings are persisted first, then cached page images are dropped and layout is
            // rebuilt, so pages redraw with the new values.
            DeviceInfo.save();
            clearPageImages();
            refreshLayout();
            TapDetector.reset();
        }
        // The message screen is shown before the settings window is destroyed, and the reload
        // comes after that.
        showScreen(Strings.get(284), (Displayable) null);
        bPage.destroy();
        // Only a change of layout mode reloads the page. Every other setting takes effect through
        // the save, image clearing and relayout above.
        if (isKernelChanged) {
            loadCurrentPage();
        }
        refresh();
    }
    
    /** 显示缩放选项列表，或直接显示当前图片 */
    private void showZoomMenu() {
        BrowserWindow wPage = getCurrentWindow();
        LayoutContext lContext = wPage.getActivePage();
        if (wPage != null && lContext != null) {
            if (lContext.isImageResource()) {
                ChoiceList list = new ChoiceList(Strings.get(51));
                list.append("100%", null);
                list.append("300%", null);
                list.append("500%", null);
                list.append(Strings.get(121), null);
                list.append(Strings.get(120), null);
                list.setSelectedIndex(0, true);
                list.addCommand(cmdDone);
                list.addCommand(cmdBackToMenu);
                list.setCommandListener(this);
                display.setCurrent(list);
                refresh();
            } else {
                showImage(wPage, lContext.getResourceData(), lContext.getResourceUrl());
            }
        }
    }
    
    private void setZoomSmall() {
        changeZoom((byte) (0));
        refresh();
    }

    private void setZoomLarge() {
        changeZoom((byte) (1));
        refresh();
    }

    /** 关闭所有其他页面仅保留当前页面 */
    private void closeOtherTabs() {
        BrowserWindow page = getActivePage();
        if (items.size() > 1) {
            // Removal runs from the last index down, so removing a tab never shifts the indices
            // still to be visited. The check re-reads selectedIndex on every pass.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (i != selectedIndex) {
                    removePage(i);
                }
            }
            page.refreshCommands();
        }
        refresh();
    }

    private void cancelMenu() {
        // The drag state is reset only for active modes 2 and 4. The page is closed in every case.
        if (activeMode == 2) {
            setDragState((byte) 2, false);
        } else if (activeMode == 4) {
            setDragState((byte) 4, false);
        }
        closePage();
        refresh();
    }

    private void openHome() {
        handleAction((byte) 1, null, (byte) 0);
        refresh();
    }

    private void reloadAll() {
        setDragState((byte) 4, false);
        selectPreviousPage();
        refresh();
    }

    private void resetState2() {
        setDragState((byte) 4, false);
        selectNextPage();
        refresh();
    }

    private void applyPreference(Object selectedItem) {
        int retCode = StringUtil.parseInt((String) selectedItem, 0);
        DeviceInfo.setPreferenceTab(retCode);
        DeviceInfo.buildPreferencePage();
        refresh();
    }

    /** 添加页面 */
    private void addPageTab() {
        BrowserWindow bPage2 = getActivePage();
        LayoutContext c = DeviceInfo.buildPreferencePage();
        
        // Flags 2 and 4 are set on the preference page before it is attached to its new window.
        c.flags |= 2;

        c.flags |= 4;
        BrowserWindow bPage = new BrowserWindow(this);
        bPage.attachPage(c);
        bPage.setCommands(null, cmdBack);
        try {
            // A failure to attach the child window is ignored, and the screen is refreshed either
            // way.
            bPage2.setChild(bPage);
        } catch (Exception e) {
        }
        refresh();
    }

    private void saveDataFile() {
        try {
            LayoutContext page = getActivePage().getActivePage();
            byte[] loadState = page.getResourceData();
            // Without resource bytes there is nothing to save, so no download page is built.
            if (loadState == null || loadState.length == 0) {
                return;
            }

            // 从地址中取出文件名，去掉路径和查询参数
            String fileName = page.getResourceUrl();
            if (fileName != null) {
                fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                int tp = fileName.indexOf('?');
                if (tp != -1) {
                    fileName = fileName.substring(0, tp);
                }
            }
            byte[] composed = TapDetector.toBytes(fileName);

            // The bytes are handed to the current window before the download page is built.
            getCurrentWindow().pendingData = loadState;
            byte[] folder = TapDetector.toBytes(Strings.get(633));
            buildDownloadPage(getActivePage(), folder, composed, "ext:ds", false);
        } catch (Exception e) {
        }
    }
    
    /** 
     * 保存当前页面
     */
    private void savePage() {
        try {
            BrowserWindow page = getActivePage();
            LayoutContext context = page.getActivePage();
            if (context == null) {
                return;
            }
            byte[] subFolder = TapDetector.toBytes(Strings.get(652));

            String fileName = context.getAddress();

            // An empty page address falls back to homeUrl.
            if (StringUtil.isEmpty(fileName)) {
                fileName = homeUrl;
            }
            // 从文件名中删除 '/' 和 ':'
            int i = fileName.indexOf('/');
            int j = fileName.indexOf(':');

            if (i >= 0 || j >= 0) {
                StringBuffer buffer = new StringBuffer(fileName.length());
                buffer.append(fileName);
                for (i = buffer.length() - 1; i > 0; i--) {
                    if (buffer.charAt(i) == '/' || buffer.charAt(i) == ':') {
                        buffer.deleteCharAt(i);
                    }
                }
                fileName = buffer.toString();
            }

            // The name is cut to at most 12 characters. If nothing is left, the default name
            // string is used.
            if (fileName != null && fileName.length() > 12) {
                fileName = fileName.substring(0, 12);
            }
            if (StringUtil.isEmpty(fileName)) {
                fileName = Strings.get(630);
            }
            byte[] fileName2 = TapDetector.toBytes(fileName);
            // The page to save is stored on the window before the download page opens.
            page.data = context;
            buildDownloadPage(page, subFolder, fileName2, "ext:pagesave", false);
        } catch (Exception e) {
        }
    }

    /** 开始下载本页文件 */
    private void startDownload(LayoutContext host) {
        String[][] attrs = host.form.getValues();
        // 判断Params是否含有下载文件名
        String temp = StringResources.getValue(attrs[0], attrs[1], "dwfn");
        if (temp.length() <= 0) {
            showScreen(Strings.get(630), (Displayable) null);
            return;
        }
        new LoopThread(12, this).start();
    }

    public final void downloadFile(LayoutContext c) {
        String[][] attrs = c.form.getValues();
        String temp = StringResources.getValue(attrs[0], attrs[1], "dwfn");
        if (StringUtil.isEmpty(temp)) {
            showScreen(Strings.get(630), (Displayable) null);
            return;
        }
        // The ".uhtml" suffix is added through appendSuffix before the loader starts. The loader
        // takes the LayoutContext stored in the current window's data.
        String fn = StringUtil.appendSuffix(temp, ".uhtml");
        PageLoader l = new PageLoader(this);
        l.start(PageLoader.DOWNLOAD, fn, (LayoutContext) getCurrentWindow().data);
    }

    public final void openPrefixed(String url) {
        String ppff = StringUtil.join("t:ppff", "|", url);
        TapDetector.prepare();
        loadUrl(ppff, 7);
    }

    /** 从数据源读取页面 */
    public final void loadPageFromStream(String url, LayoutContext lc, BrowserWindow page) {
        DataSource ds = null;
        InputStream is = null;
        DataInputStream dis = null;
        try {
            ds = DataSource.open(url, 3);
            // If the source reports an error or is unavailable, is stays null and is still
            // wrapped. The read then fails inside the try, and the failure is swallowed.
            if (!(ds.hasError()) && ds.isAvailable()) {
                is = ds.openInputStream();
            }
            StreamAdapter stream = new StreamAdapter(is);
            dis = new DataInputStream(stream);
            page.attachPage(lc);

            lc.read(dis);

            lc.finishLoading();
            lc.finishLayout();
            
            // Zoom is reapplied only after loading and layout finish, so the page matches the
            // window's current zoom mode and ratio.
            page.applyZoom(page.getZoomMode(), page.app.zoomRatio);
        } catch (Exception e) {
        } finally {
            // Resources close from the outer wrapper inward: data stream, raw stream, then the
            // source. Each close ignores its own failure so the rest still run. The
            // garbage-collection request runs even when loading failed.
            try {
                if (dis != null)
                    dis.close();
            } catch (IOException ex) {
            }

            try {
                if (is != null)
                    is.close();
            } catch (IOException ex) {
            }
            if (ds != null)
                ds.close();
            requestGc(131072);
        }
    }

    /**
     * 对当前页面重新应用其页面属性
     */
    private void refreshAttributes() {
        LayoutContext host;
        BrowserWindow bPage = getActivePage();
        if (bPage == null) {
            return;
        }

        host = bPage.getActivePage();
        if (host == null) {
            return;
        }

        // 如果页面属性不存在则返回
        if (host.attribute == null || host.hasFlag(18)) {
            return;
        }

        // The form state is set to 1 before the attributes are applied.
        host.form.setState(host.attribute, (byte) 1);
        host.form.apply(host.attribute, this, bPage);
    }

    /**
     * 将命令发送给弹出菜单或当前页面
     */
    private final void sendCommand(int idx, Object selectedItem) {
        BrowserWindow page = getActivePage();

        // The cast keeps only the low 8 bits, so ids above 127 arrive negative. For example, 200
        // becomes -56.
        byte itemId = (byte) idx;

        // 发送命令
        if (page.isPopup()) {
            page.popupMenu.handleCommand(itemId, selectedItem);
        } else {
            LayoutContext lc = page.getActivePage();
            if (lc.hasCommandHandler()) {
                lc.commandHandler.handleCommand(itemId, selectedItem);
            }
        }
    }

    /** 向当前窗口压入一个新页面 */
    private void pushPage() {
        // 获取当前页面
        BrowserWindow page = getActivePage();
        if (page.isPopup()) {
            return;
        }
        page.pushPage(createStartPageItem());
        // 刷新命令
        page.refreshCommands();
        refresh();
    }

    /**
     * 找到页面中的主菜单连接
     */
    public final boolean handleNaviLink() {
        String naviLink;
        // Each entry is an Object[] whose element 2 is a LayoutContext. Only the first matching
        // link is opened, and the result is always true.
        for (int i = 0; i < entries.size(); i++) {
            naviLink = ((LayoutContext) ((Object[]) entries.elementAt(i))[2]).url;
            if ("ext:lp:lp_navi".equals(naviLink)) {
                findPage(naviLink);
                break;
            }
        }
        return true;
    }

    /** Get information of the opened page */
    private final void showPageInfo() {
        Platform.collectGarbage();
        LayoutContext start = createInfoPage();
        BrowserWindow bPage = getCurrentWindow();
        LayoutContext host = bPage.getActivePage();
        int colorStyle;
        start.setUrl("ext:pg_attribute");
        start.setTitle(Strings.get(88));
        colorStyle = DeviceInfo.palette[150];
        start.setStyle("color:#" + Integer.toHexString(colorStyle) + ";");
        start.addText(Strings.get(102));
        start.setStyle("color:#" + Integer.toHexString(colorStyle) + ";");
        String tt = host.getAddress();
        // A null address is shown as a single space so the row still takes up a line.
        start.addText(tt == null ? " " : tt);
        start.newLine();
        // Internal addresses are not listed, for both the page URL and the source URL.
        if ((tt = host.url) != null && ArgumentBuilder.isInternalUrl(tt)) {
            tt = null;
        }
        if (StringUtil.isNotEmpty(tt)) {
            addLinkRow(start, Strings.get(99), tt, colorStyle);
        }

        if (StringUtil.isNotEmpty(tt = host.getResourceUrl())) {
            addLinkRow(start, Strings.get(100), tt, colorStyle);
        }
        if ((tt = host.getSourceUrl()) != null && ArgumentBuilder.isInternalUrl(tt)) {
            tt = null;
        }
        if (StringUtil.isNotEmpty(tt)) {
            addLinkRow(start, Strings.get(101), tt, colorStyle);
        }
        addTextRow(start, Strings.get(103), String.valueOf(host.getSize()), colorStyle);
        addTextRow(start, Strings.get(105), TapDetector.formatSize(Platform.getFreeMemory()), colorStyle);
        addTextRow(start, Strings.get(106), TapDetector.formatSize(Platform.getTotalMemory()), colorStyle);
        finishInfoPage(start);
        getActivePage().showPage(start, 1);
        refresh();
    }

    /** 在窗口中显示图片数据 */
    public final void showImage(BrowserWindow page, byte[] data, String url) {
        if (data == null) {
            return;
        }
        try {
            byte[] key = TapDetector.toBytes(url);
            int[] size = TapDetector.getImageSize(data);
            // 宽或高无效时不显示
            if (size[0] <= 0 || size[1] <= 0) {
                return;
            }
            LayoutContext lc = LayoutContext.create();
            lc.setMode(3);
            lc.width = (short) size[0];
            // The margin is passed only when the image is wider than maxWidth. Otherwise 0 is
            // passed.
            lc.setSize(lc.width, lc.width > lc.maxWidth ? (int) lc.margin : 0);
            lc.beginBody();
            lc.beginBlock();
            lc.openTag("img", null);
            lc.addImage(key, null, data);
            lc.closeTag();
            lc.endBlock();
            lc.endBody();
            page.attachPage(lc);
            page.refreshCommands();
            refresh();
        } catch (Exception e) {
        }
    }
    
    /**
     * 构建并显示菜单窗口
     */
    private final void showMenu() {
        BrowserWindow page = new BrowserWindow(this, (byte) -1);
        page.setCommands(cmdHistory, cmdZoom);
        LayoutContext host = LayoutContext.create();
        host.setType(2);
        host.reset();
        page.attachPage(host);

        // The menu window becomes current before its content is built. The single refresh at the
        // end draws it complete.
        setCurrentWindow(page);

        host.setTitle(Strings.get(382));
        host.beginBody();
        host.setStyle("padding-left:4px;padding-top:4px;");
        host.beginBlock();

        byte[] key = TapDetector.toBytes("ext:page_cache");
        // Each menu item passes the same key bytes for its three key arguments.
        host.addMenuItem(0, key, key, key, 18, 18, HistoryStore.menuIcons[0], false,
                false, false);

        host.addText(Strings.get(109));
        host.newLine();

        byte[] key2 = TapDetector.toBytes("ext:input_history");
        host.addMenuItem(0, key2, key2, key2, 18, 18,
                HistoryStore.menuIcons[1], false, false, false);
        host.addText(Strings.get(110));
        host.newLine();

        byte[] key3 = TapDetector.toBytes("ext:access_history");
        host.addMenuItem(0, key3, key3, key3, 18, 18,
                HistoryStore.menuIcons[2], false, false, false);
        host.addText(Strings.get(111));
        host.newLine();

        byte[] key5 = TapDetector.toBytes("ext:cookies");
        host.addMenuItem(0, key5, key5, key5, 18, 18,
                HistoryStore.menuIcons[4], false, false, false);
        host.addText(Strings.get(113));
        host.newLine();

        byte[] key4 = TapDetector.toBytes("ext:form_password");
        host.addMenuItem(0, key4, key4, key4, 18, 18,
                HistoryStore.menuIcons[5], false, false, false);
        host.addText(Strings.get(302));
        host.newLine();

        host.endBlock();
        host.endBody();
        refresh();
    }
    
    /** 显示网址输入框 */
    private final void openUrlInput() {
        showUrlInput("");
    }

    /** 显示网址输入框，带有默认的url */
    private final void showUrlInput(String url) {
        url = TapDetector.normalizeUrl(url);
        int maxUrlLength = Platform.getInstance().getProperty(25);
        TextBox input = new TextBox(Strings.get(508), url == null ? "" : url, maxUrlLength, 3);
        input.addCommand(new MenuCommand(Strings.get(388), (short) 800));
        input.addCommand(cmdBackToMenu);
        input.setCommandListener(this);
        display.setCurrent(input);
    }
    
    /** 用给定参数打开网址 */
    private final void openUrl(Object o) {
        // A null argument opens with three null parts.
        String[] sItem = o != null ? (String[])o : new String[3];
        openAddress(sItem[0], sItem[1], sItem[2]);
    }


    private final void showSavedImages() {
        if (HistoryStore.savedImages.size() == 0) {
            WebClient.screen.showScreen(Strings.get(98), (Displayable) null);
            return;
        }
        ChoiceList memuList = HistoryStore.createImageList();
        memuList.setSelectedIndex(0, true);
        memuList.addCommand(new MenuCommand(Strings.get(82), (short) 700, Command.OK, 1));
        memuList.addCommand(new MenuCommand(Strings.get(86), (short) 603, Command.CANCEL, 4));
        memuList.setCommandListener(this);
        display.setCurrent(memuList);
    }
    
    private final void showHistoryList() {
        if (HistoryStore.historyUrls.size() == 0) {
            showScreen(Strings.get(98), (Displayable) null);
            return;
        }
        ChoiceList memuList = new ChoiceList(Strings.get(436));
        String sTemp;
        for (int i = 0; i < HistoryStore.historyUrls.size(); i++) {
            sTemp = (String) HistoryStore.historyUrls.elementAt(i);
            // Only the displayed text is cut to 100 characters. The stored history entries are
            // left unchanged.
            if (sTemp.length() > 100) {
                sTemp = sTemp.substring(0, 100); // 规定URL最大长度为100
            }
            memuList.append(sTemp, null);
        }
        memuList.setSelectedIndex(0, true);
        memuList.addCommand(new MenuCommand(Strings.get(82), (short) 900, Command.OK, 1));
        memuList.addCommand(new MenuCommand(Strings.get(86), (short) 603, Command.CANCEL, 4));
        memuList.setCommandListener(this);
        display.setCurrent(memuList);
    }
    
    private final void showCacheList() {
        showList(0);
    }

    /**
     * 构造并显示网址列表
     */
    private final void showList(int b) {
        if (HistoryStore.cachedPages.size() == 0) {
            showScreen(Strings.get(80), (Displayable) null);
            return;
        }
        ChoiceList memuList = new ChoiceList(Strings.get(81));
        String sTemp;
        for (int i = 0; i < HistoryStore.cachedPages.size(); i++) {
            sTemp = (String) HistoryStore.cachedPages.elementAt(i);
            sTemp = StringUtil.toDisplayText(sTemp);
            if (sTemp.length() > 100) {
                sTemp = sTemp.substring(0, 100); // 规定URL最大长度为100
            }
            memuList.append(sTemp, null);
        }
        memuList.setSelectedIndex(0, true);
        // With b == 0 the list gets an open command and a cancel command. Any other value replaces
        // cancel with back-to-menu.
        if (b == 0) {
            memuList.addCommand(new MenuCommand(Strings.get(82), (short) 600, Command.OK, 1));
        }
        memuList.addCommand(new MenuCommand(Strings.get(115), (short) 604, Command.OK, 1));
        memuList.addCommand(new MenuCommand(Strings.get(84), (short) 601, Command.OK, 1));
        memuList.addCommand(new MenuCommand(Strings.get(85), (short) 602, Command.OK, 1));
        if (b == 0) {
            memuList.addCommand(new MenuCommand(Strings.get(86), (short) 603, Command.CANCEL, 1));
        } else {
            memuList.addCommand(cmdBackToMenu);
        }
        memuList.setCommandListener(this);
        display.setCurrent(memuList);
    }

    private final void startRefreshTask() {
        // 1,获取当前页面
        LayoutContext host = getActivePage().getActivePage();
        // A cache mode of 1 maps to fetch flag 4. Every other mode maps to 0.
        int cacheFlag = host.getCacheMode() == 1 ? 4 : 0;
        String currentUrl1 = null;
        String currentUrl2 = null;
        // If reading either address throws, that address stays null and the refresh task still
        // starts.
        try {
            currentUrl1 = host.getAddress();
            currentUrl2 = host.url;
        } catch (Exception ex) {
        }
        BrowserWindow page = new BrowserWindow(this, (byte) 5);
        setCurrentWindow(page);
        host = LayoutContext.create();
        RefreshTask ma = new RefreshTask(this, page);
        if (!RefreshTask.initialized) {
            ma.init();
            RefreshTask.initialized = false;
        }
        page.setTask(ma);
        page.attachPage(host);
        ma.start(cacheFlag, currentUrl1, currentUrl2);
        refresh();
    }

    public final void startPageLoad(LayoutContext c) {
        BrowserWindow page = getActivePage();
        if (page.isPopup()) {
            return;
        }
        // Nothing starts for a popup window, for a page with no request, or for a page with flag
        // 14 set.
        if (c == null || c.request == null || c.hasFlag(14)) {
            return;
        }

        BrowserWindow.saveHighlight(c);
        // Bit 2 of state is cleared and status 9 is set before the fetcher starts. The fetcher is
        // registered with the window first, so the window owns it while it runs.
        c.state &= ~2;
        c.setStatus(9);
        PageFetcher dc = new PageFetcher(this, page, c, c.url, 0, null, null, null, null, null, c.getCacheMode(), null, 0);
        page.setLoader(dc);

        dc.start();
    }

    private void loadCurrentPage() {
        BrowserWindow page = getActivePage();
        startPageLoad(page.getActivePage());
    }
    
    private final void openFullImage(int action) {
        BrowserWindow win = getActivePage();
        LayoutContext host = win.getActivePage();
        String imgUrl = host.getResourceUrl();
        if (imgUrl == null) {
            // Without an image URL the history is shown instead of loading a full image.
            showHistory();
            returnToHome();
        } else {
            if (action == 3) {
                action = 999;
            } else if (action >= 4) {
                action = 99;
            }
            // Worked mapping: action 0 gives zoom 1, 1 gives 3, 2 gives 5, 3 gives 999, and any
            // action of 4 or more gives 99. The doubling formula applies only to 0 through 2.
            int zoom = action != 99 && action != 999 ? 1 + (action << 1) : action;

            String[] keys = { "command", "url", "zoom" };
            String[] vals = { "fullimg", imgUrl, String.valueOf(zoom) };

            Object[] sItem = StringResources.pack(keys, vals);
            LayoutContext lc = StringResources.createPage(0);
            lc.setMode(3);
            startLoad(sItem, StringResources.createRequest(getActivePage(), 3, lc));
            returnToHome();
        }
    }
    
    public final void handleFlags(boolean[] flags) {
        try {
            // All five flags are read before any action, so an array shorter than 5 throws here,
            // gets swallowed, and nothing is cleared.
            boolean toRecomposePage = flags[0];
            boolean toBuildHistory = flags[1];
            boolean toClearVisitedLinks = flags[2];
            boolean toClearCookies = flags[3];
            boolean toClearFormHistory = flags[4];


            boolean isIconSetChanged = toRecomposePage || toBuildHistory || toClearVisitedLinks || toClearCookies || toClearFormHistory;
            // The fetcher is reset on every call, even when no flag is set.
            PageFetcher.reset();

            if (toRecomposePage) {
                layoutAllPages();
            }
            if (toBuildHistory) {
                HistoryStore.clearHistory();
            }
            if (toClearVisitedLinks) {
                clearPendingUrls();
            }
            // Clearing cookies also clears the cache manager and loads the "u:cc" address.
            if (toClearCookies) {
                CacheManager.getInstance().clear();
                loadUrl("u:cc", 0);
            }
            if (toClearFormHistory) {
                StringResources.clear();
            }
            // The notice is shown and the active fetch count is zeroed only when at least one
            // clearing step ran.
            if (isIconSetChanged) {
                showScreen(Strings.get(114), this);
                PageFetcher.activeCount = 0;
            }
        } catch (Throwable t) {
        }
    }
}
