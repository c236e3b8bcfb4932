package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * 浏览器主界面：负责 URL 加载，以及 u:、ext:、tel:、rtsp:、sms: 等特殊链接的分派。
 */
public class BrowserScreen extends AppScreen implements CommandListener {

    public WebClient webClient = null;

    /** MIDP 显示对象 */
    public Display display = null;

    public static String currentUrl = "";

    public static int pageCount = 0;

    public static int contentHeight = 0;

    public static byte errorCode = 0;

    public Vector items = new Vector(4);
    public byte mode = (byte)-1;
    public int selectedIndex = -1;
    public int hoverIndex = -1;
    public static byte activeMode = (byte)-1;
    public byte flags;
    public static byte displayMode2 = 0;
    public static byte loadState = 0;
    public static int backgroundColor = 0xFFFFFF;
    private boolean busy = false;
    public Vector entries = null;
    public Image[] icons = new Image[24];
    int cachedWidth = 0;
    public static boolean cacheEnabled = true;

    public MenuBar cmdNew;
    private Command backCommand3;
    public Command homeCommand;
    public Command cmdQuit;
    public Command bookmarkCommand;
    public Command cmdRetry;
    private Command cancelCommand;
    public static short currentTab = (short)-1;
    public static int screenWidth = 0;
    public static int cachedWidth2 = 0;
    public static int[] barEdges = {0, 0};
    public static int counter = 0;

    // ==========================================================================
    // 工具菜单动作
    // ==========================================================================

    private void resetState() {
        cancelTasks();
        History.reset();
        clearPendingUrls();
        showAlert(Strings.get(114), this);
        LoadTask.pendingCount = 0;
    }

    /** 清空当前 URL 与历史条目。 */
    private static void clearPendingUrls() {
        currentUrl = "";

        History.items.removeAllElements();
        History.items.trimToSize();
    }

    private final void showInputForm() {
        Form form = new Form(Strings.get(67));
        String url = AddressInput.getInstance().getText();
        if (StringUtil.isEmpty(url)) {
            url = getActivePage().getCurrentPage().getDisplayUrl();
        }
        if (StringUtil.isEmpty(url)) {
            url = "";
        }
        if (url.length() > 1024) {
            url = url.substring(0, 1023);
        }
        form.append(new TextField("", url, 1024, TextField.ANY));

        form.addCommand(backCommand3);
        form.addCommand(cmdRetry);
        form.addCommand(homeCommand);
        form.addCommand(cmdQuit);
        form.addCommand(bookmarkCommand);
        form.addCommand(cancelCommand);

        form.setCommandListener(this);

        try {
            // 添加最近访问选择列表
            if (getOptionsPanel().entries != null && getOptionsPanel().entries.size() != 0) {
                ChoiceGroup group = new ChoiceGroup(Strings.get(117), Choice.EXCLUSIVE);
                form.append(group);

                int size = getOptionsPanel().entries.size();
                int index = 0;

                for (int i = 0; i < size; i++) {
                    Object[] element = (Object[]) getOptionsPanel().entries.elementAt(i);

                    group.append((String) element[0], (Image) element[2]);

                    if (((String) element[0]).equals(getOptionsPanel().currentUrl)) {
                        index = i;
                    }
                }

                group.setSelectedIndex(index % size, true);
            }
        } catch (Exception e) {
        }

        display.setCurrent(form);
    }

    /** 切换夜间模式并重绘界面。 */
    private void toggleNightMode() {
        Config.nightMode = !Config.nightMode;

        String str1 = Strings.get(457);
        String str2 = Strings.get(507);

        if (Config.nightMode) {
            MenuLabels.swap(str1, str2);
        } else {
            MenuLabels.swap(str2, str1);
        }

        createAddressBar();

        Config.save();
        updateMenus();

        // 清空图片缓存以使用新主题重新绘制页面
        clearPageImages();
        BrowserWindow.clearCaches();
        setDragState((byte) 0, false);
        refresh();
    }

    public final void openUrl(String url) {
        loadUrl(url, 0);
    }

    /** URL 跳转入口：在当前窗口中加载。 */
    public final void loadUrl(String str1, int param2) {
        loadUrlInWindow(str1, param2, 0, getActivePage());
    }

    /** 窗口级 URL 加载：将 URL 与目标窗口封装为请求参数后交由 startLoad。 */
    public final void loadUrlInWindow(String str1, int param2, int param3, BrowserWindow param4) {
        BrowserWindow win = param4;
        int param3f = param3;
        int param2f = param2;
        Object[] request = RequestFactory.createRequest(str1, param2f, 0);
        Object[] target = RequestFactory.createTarget(win, param3f, RequestFactory.createPage(param2f));
        startLoad(request, target);
    }

    /** URL 加载入口：特殊链接由 handleUrl 处理，其余创建加载任务。 */
    public final void startLoad(Object[] args, Object[] args2) {
        LoadTask elm = null;
        Object[] fInfos = args2;
        Object[] infos = args;
        handleKeyCode(131072);
        if (!handleUrl(infos, fInfos)) {
            String uri = (String) infos[0];
            String method = (String) infos[2];
            String body = (String) infos[3];
            String[] nv = (String[]) infos[5];
            String[] rn = (String[]) infos[6];
            String[] fields = (String[]) infos[7];
            String[] files = (String[]) infos[8];
            int[] flagValues = (int[]) infos[9];
            String charset = (String) infos[10];
            int type = flagValues[2];
            int flag1 = flagValues[1];
            int flag3 = flagValues[3];
            UploadData dm = (UploadData) infos[11];
            int[] together = (int[]) fInfos[2];
            BrowserWindow win = (BrowserWindow) fInfos[0];
            int isBlock = together[0];
            Page page = (Page) fInfos[1];
            Page page2 = (Page) fInfos[3];
            int flag0 = flagValues[0] = RequestFactory.adjustFlags(flagValues[0], uri, page != null && page.isFromCache(), (byte) type);
            page2.requestInfo = infos;

            String[] s1 = new String[3];
            s1[0] = charset;
            if (flag3 == -1) {
                s1[1] = "";
            } else if (flag3 == 0) {
                s1[1] = "application/x-www-form-urlencoded";
            } else {
                s1[1] = "multipart/form-data";
            }
            s1[2] = method;
            elm = new LoadTask(this, win, page2, uri, type, nv, rn, fields, files, s1, flag0, page, flag1);

            elm.body = body;
            elm.mode = (byte) isBlock;
            if (dm != null) {
                if (dm.hasData()) {
                    elm.upload = dm;
                }
            }
            if (elm.isReady()) {
                win.cancelLoading(0);
                win.setLoadTask(elm);
            } else {
                win.pendingTask = elm;
            }
        }

        if (elm != null) {
            elm.start();
        }
    }

    /// 启动类型为 7 的后台加载任务
    public static void startDefaultLoad() {
        LoadTask receiver = new LoadTask(null);
        receiver.type = 7;
        receiver.start();
    }

    /// 处理特殊 URL（u:、ext:、tel:、rtsp:、sms:、缓存页、页内锚点）
    ///
    /// 已处理时返回 true，否则返回 false，由调用方发起网络加载。
    public final boolean handleUrl(Object[] args, Object[] docInfo) {
        String url = (String) args[0];
        String body = (String) args[3];
        String[] nv = (String[]) args[5];

        int[] flags = (int[]) args[9];
        int flag0 = flags[0];
        int flag = flags[1];

        int[] together = (int[]) docInfo[2];
        BrowserWindow win = (BrowserWindow) docInfo[0];
        int isBlock = together[0];
        Page page = (Page) docInfo[1];

        if (!Url.isAllowed(url)) {
            return true;
        }

        if (handleTelUrl(url)) {
            return true;
        }

        if (handleRtspUrl(url)) {
            return true;
        }

        if (handleSmsUrl(url)) {
            return true;
        }

        if (flag != 2) {
            if (handleCachedUrl(flag0, url, win)) {
                return true;
            }
        }

        if (url != null && url.startsWith("u:")) {
            String[] nv0 = null;
            String[] rn0 = null;

            if (url.equals("u:bsc")) {
                nv0 = new String[] { "command" };
                rn0 = new String[] { "favo_fn" };
            } else if (url.equals("u:bsd")) {
                nv0 = new String[] { "command" };
                rn0 = new String[] { "downloadfavo_fn" };
            } else if (url.equals("u:bsu")) {
                // 收藏上传
                String[] favos = Favorites.exportData();
                nv0 = new String[favos.length + 2];
                rn0 = new String[favos.length + 2];
                nv0[0] = "command";
                rn0[0] = "uploadfavo_fn";
                nv0[1] = "protocol";
                rn0[1] = "20091212";
                nv0[2] = "favoData";
                rn0[2] = favos[0];

                for (int i = 3; i <= favos.length + 1; i++) {
                    nv0[i] = "favoData" + (i - 1);
                    rn0[i] = favos[i - 2];
                }
            } else if (url.equals("u:cc")) {
                nv0 = new String[] { "command" };
                rn0 = new String[] { "delck" };
            }

            if (nv0 != null && rn0 != null) {
                args[5] = nv0;
                args[6] = rn0;
                args[0] = "";
                flags[0] = 0;
                startLoad(args, docInfo);
            }

            return true;
        }

        if (url != null && url.startsWith("ext:") && isBlock != -2) {
            if ("ext:bmk".equals(url)) {
                dispatchAction((byte) 4);
            } else if ("ext:shortcut_key".equals(url)) {
                args[0] = "ext:lp:lp_help#key";
                startLoad(args, docInfo);
            } else if ("ext:sms".equals(url)) {
                handleAction((byte) 43, (byte) -1, args);
            } else if ("ext:startpage".equals(url)) {
                pushPage();
            } else if ("ext:back".equals(url)) {
                dispatchAction((byte) 12);
            } else if ("ext:upload_favo".equals(url)) {
                args[0] = "u:bsu";
                startLoad(args, docInfo);
            } else if ("ext:dwsave".equals(url)) {
                handleAction((byte) 103, (byte) -1, page);
            } else if ("ext:ds".equals(url)) {
                handleAction((byte) 105, (byte) -1, page);
            } else if ("ext:pagesave".equals(url)) {
                handleAction((byte) 108, (byte) -1, page);
            } else if (url.startsWith("ext:dwbywap:")) {
                String[] aryUrl = new String[1];
                String sUrl = url.substring(url.indexOf("||") + "||".length());
                String[] anUrl = StringUtil.split(sUrl, "||");
                aryUrl[0] = anUrl[0];
                Page frame = createPage(new String[]{Strings.get(506)}, Strings.get(77));
                getActivePage().showDialog(frame, null, null, Strings.get(82), (byte) -98, aryUrl, Strings.get(126), (byte) -1, null);
            } else if (url.startsWith("ext:add_dl/")) {
                addDownload(win, extractAddDlParams(url), (byte) 0);
            } else if (url.startsWith("ext:uc_dw:")) {
                handleUcDownload(getActivePage(), url);
            } else if (url.startsWith("ext:uc_dw_batch:")) {
                handleUcBatchDownload(getActivePage(), url);
            } else if (url.equals("ext:refresh")) {
                loadCurrentPage();
            } else if (url.equals("ext:close_window")) {
                closePage();
                refresh();
            } else if (url != null && url.startsWith("ext:web_share")) {
                // ext:web_share 或 ext:web_share:文本
                String head = "ext:web_share";
                String rest = url.substring(head.length());
                if (rest.startsWith(":")) {
                    rest = rest.substring(1);
                }
                handleAction((byte) 31, (byte) -128, rest);
            } else if (url.equals("ext:manager_theme")) {
                getActivePage().hideMenu();
                dispatchAction((byte) 6);
            } else if (url.equals("ext:clear_history")) {
                getActivePage().hideMenu();
                dispatchAction((byte) 34);
            } else if (url != null) {
                if (url.startsWith("ext:a:")) {
                    args[0] = url.substring("ext:a:".length());
                    flags[0] = 1;
                    startLoad(args, docInfo);
                } else if (url.startsWith("ext:e:")) {
                    args[0] = url.substring("ext:e:".length());
                    flags[0] = 0;
                    startLoad(args, docInfo);
                } else if (url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
                    // 格式：ext:as:主机:地址 或 ext:es:主机:地址
                    int isAs = url.startsWith("ext:as:") ? 1 : 0;
                    int start = isAs == 1 ? "ext:as:".length() : "ext:es:".length();
                    int colonIndex = url.indexOf(58, start);
                    String url0 = url.substring(start, colonIndex);
                    String str2f = url.substring(colonIndex + 1, url.length());
                    LoadTask.record((Object) url0, 1);
                    args[0] = str2f;
                    flags[0] = (isAs == 1 ? 1 : 0);
                    startLoad(args, docInfo);
                } else if (url.startsWith("ext:asb:")) {
                    int i4 = "ext:asb:".length();
                    flags[0] = 0;
                    args[0] = "t:asb:" + url.substring(i4);
                    startLoad(args, docInfo);
                } else if (url.startsWith("ext:lp:")) {
                    String sUrl = url.substring("ext:lp:".length(), url.length());
                    int ai0 = sUrl.indexOf('#');
                    String str2f;
                    if (ai0 == -1) {
                        str2f = sUrl;
                    } else {
                        str2f = sUrl.substring(0, ai0);
                    }
                    Page frame1 = null;
                    BrowserWindow targetWindow = win != null ? win : openPage();
                    if (str2f == null || !("ext:lp:" + str2f).equals(targetWindow.getCurrentPage().url) || ai0 <= 0) {
                        frame1 = findLinkPage(str2f);
                        if (frame1 == null) {
                            frame1 = findPage(str2f);
                        }
                    }
                    if (frame1 != null) {
                        targetWindow.setCurrentPage(frame1);
                    }
                    if (ai0 > 0) {
                        flags[0] = 0;
                        together[0] = -2;
                        startLoad(args, docInfo);
                    }
                    win.resetFocus();
                    win.showPage(frame1);
                    refresh();
                } else if (url.startsWith("ext:cp:")) {
                    String cpUrl = url.substring("ext:cp:".length(), url.length());
                    saveHistoryEntry(cpUrl, this);
                } else if (url.startsWith("ext:sms")) {
                    String smsBody = url.substring(8);
                    String[] sD = new String[3];
                    String[] arrDetail = StringUtil.split(smsBody, "|");
                    sD[1] = ((arrDetail.length > 0) && (arrDetail[0] != null)) ? arrDetail[0] : "";
                    sD[0] = ((arrDetail.length > 1) && (arrDetail[1] != null)) ? arrDetail[1] : "";
                    sD[2] = ((arrDetail.length > 2) && (arrDetail[2] != null)) ? arrDetail[2] : "";
                    handleAction((byte) 41, (byte) -128, sD);
                } else if (url.startsWith("ext:wo:")) {
                    openWindow(url.substring(7));
                    refresh();
                } else if (url.startsWith("ext:check_network")) {
                    dispatchAction((byte) 39);
                } else if (url.startsWith("ext:settings")) {
                    if (BrowserContext.isTrustedUrl(win.getCurrentPage().url)) {
                        int k0 = url.indexOf("/scan_before_dl");
                        if (k0 != -1) {
                            if (url.indexOf("|false|", k0) != -1) {
                                Config.scanBeforeDownload = false;
                                navigateTo(Strings.get(311));
                            }
                        } else if ((k0 = url.indexOf("/pre_read_www")) != -1) {
                            if (url.indexOf("|false|", k0) != -1) {
                                Config.disableOption(1);
                                navigateTo(Strings.get(317));
                            } else if (url.indexOf("|true|", k0) != -1) {
                                Config.enableOption(1);
                                navigateTo(Strings.get(316));
                            }
                        }
                        Config.save();
                    }
                } else if (url.startsWith("ext:use_theme:")) {
                    handleAction((byte) 15, (byte) -128,
                            url.substring("ext:use_theme:".length()));
                } else if (url.startsWith("ext:delete_theme:")) {
                    handleAction((byte) 16, (byte) -128,
                            url.substring("ext:delete_theme:".length()));
                } else if (url.startsWith("ext:cf:")) {
                    // 确认框：文本`确定标签:地址`取消标签:地址`确定附加数据`取消附加数据
                    String[] undeatilParams = StringUtil.split(url.substring("ext:cf:".length()), "ext:cf:");
                    String title = null;
                    String sub_title = null;
                    String t_field = null;
                    String sub_t_field = null;
                    String val = null;
                    String val2 = null;
                    String width = null;
                    String height = null;

                    if ((undeatilParams != null) && (undeatilParams.length > 0)) {
                        if (undeatilParams.length > 1) {
                            val2 = undeatilParams[1];
                        }

                        String[] detailName = StringUtil.split(undeatilParams[0], "`");
                        if ((detailName != null) && (detailName.length > 0)) {
                            val = detailName[0];
                            int tindex;
                            if (detailName.length > 1 && detailName[1] != null
                                    && (tindex = detailName[1].indexOf(':')) != -1) {
                                title = detailName[1].substring(0, tindex);
                                t_field = detailName[1].substring(tindex + 1);
                            }
                            int sub_tindex;
                            if (detailName.length > 2 && detailName[2] != null
                                    && (sub_tindex = detailName[2].indexOf(':')) != -1) {
                                sub_title = detailName[2].substring(0, sub_tindex);
                                sub_t_field = detailName[2].substring(sub_tindex + 1);
                            }
                            width = detailName.length > 3 ? detailName[3] : null;
                            height = detailName.length > 4 ? detailName[4] : null;
                        }
                    }
                    args[0] = StringUtil.isNotEmpty(t_field) ? Url.convert(page.baseUrl, t_field) : val2;
                    Object[] args2 = new Object[args.length];
                    System.arraycopy(args, 0, args2, 0, args2.length);
                    args2[0] = StringUtil.isNotEmpty(sub_t_field) ? Url.convert(page.baseUrl, sub_t_field) : width == null ? null : val2;
                    win.showConfirm(val, title, new Object[]{args, docInfo, width},
                            sub_title, new Object[]{args2, docInfo, height});
                } else if (url.startsWith("ext:fresh_us_data")) {
                    if (BrowserContext.isTrustedUrl(win.getCurrentPage().url)) {
                        getActivePage().handleAction((byte) -56, (byte) -1, (Object) null);
                    }
                } else if (url.startsWith("ext:add_favorite")) {
                    startRefreshTask();
                } else if (url.startsWith("ext:dl_by_netdisk:")) {
                    downloadByNetdisk(url, win);
                }
            }

            return true;
        }

        boolean hasBody = url != null && StringUtil.isNotEmpty(body);
        if ((nv == null) && !hasBody && (isBlock != -1) && !win.getCurrentPage().isBusy()
                && matchesFragment(url, win)) {
            return true;
        }

        return false;
    }

    /// 处理电话链接
    ///
    /// 检测 URL 是否以 "tel:"、"ext:tel/" 或 "wtai://wp/mc;" 开头。
    public final boolean handleTelUrl(String url) {
        boolean telHeadLength = false;

        if (url != null) {
            int telHeadLength0 = url.startsWith("tel:") ? 4 :
                                (url.startsWith("ext:tel/") ? 8 :
                                (url.startsWith("wtai://wp/mc;") ? 13 : -1));
            if (telHeadLength0 != -1) {
                String sTelNum = url.substring(telHeadLength0);

                BrowserContext.telCount++;

                showUrlInput(sTelNum);
                telHeadLength = true;
            }
        }

        return telHeadLength;
    }

    /// 处理 rtsp: 链接。
    private boolean handleRtspUrl(String url) {
        if (!StringUtil.isEmpty(url) && url.startsWith("rtsp:")) {
            openLinkOrAlert(url);
            return true;
        }
        return false;
    }

    /// 处理 sms: / smsto: 链接：号码取 ':' 之后到逗号或问号为止，正文取 "body=" 之后。
    private boolean handleSmsUrl(String url) {
        if (!StringUtil.isEmpty(url) && (url.startsWith("sms:") || url.startsWith("smsto:"))) {
            boolean br = false;
            if (StringUtil.isNotEmpty(url)) {
                String sendScheme = "";
                String body = "";
                int sepIdx = url.indexOf(':');
                int seq = url.indexOf(',');
                if (seq == -1) {
                    seq = url.indexOf('，');
                }
                int hsx = url.indexOf('?');
                if (hsx == -1) {
                    hsx = url.indexOf('？');
                }
                if (sepIdx != -1) {
                    if (seq != -1) {
                        if (seq - 1 > sepIdx) {
                            sendScheme = url.substring(sepIdx + 1, seq);
                        }
                    } else if ((hsx != -1) && (sepIdx < hsx)) {
                        sendScheme = url.substring(sepIdx + 1, hsx);
                    } else if (url.indexOf("body=") == -1) {
                        sendScheme = url.substring(sepIdx + 1);
                    }
                }
                int bodyStart = url.indexOf("body=");
                if (bodyStart != -1) {
                    body = url.substring(bodyStart + 5);
                }
                if (StringUtil.isNotEmpty(body)) {
                    try {
                        body = Url.convert(body, "UTF-8");
                    } catch (Exception e) {
                    }
                }

                BrowserContext.smsCount++;

                sendSms(PhoneUtil.normalizeNumber(sendScheme), body, (String) null);
                br = true;
            }
            return br;
        }
        return false;
    }

    /** 尝试从缓存打开页面，成功时记录主机。 */
    private boolean handleCachedUrl(int cacheMode, String url, BrowserWindow win) {
        boolean f0 = tryOpenCached(cacheMode, url, win);
        if (f0) {
            LoadTask.record((Object) new Url(url).host, 0);
        }
        return f0;
    }

    /** 网络加载前查找并恢复已缓存的页面。 */
    private boolean tryOpenCached(int offLineType, String url, BrowserWindow win) {
        boolean result = false;

        try {
            // 查找缓存页面
            Page frame = win.findPage(url);

            if (frame != null) {
                result = true;
                frame.clearFlag(0);
                win.setCurrentPage(frame);

                // 处理锚点跳转
                matchesFragment(url, win);

                LoadTask task;
                if (!frame.checkFlag(0) && (task = win.loadTask) != null && frame.equals(task.page)) {
                    try {
                        task.signal(1);
                        task.signal(2);
                    } catch (Exception ex10) {
                    }
                }

                win.resetFocus();
                win.updateTitle();
                onPageShown(frame, (String) null);

                // 重定向
                if (frame.redirect != null) {
                    LoadTask.redirectLog.addElement(
                        StringUtil.concat(frame.redirect[1], "\n", frame.url, "\n", frame.redirect[0])
                    );
                }

                frame.redirect = null;

                if (!frame.isFromCache()
                    && frame.pendingElement != null
                    && frame.pendingData != null
                    || offLineType == 0 && Config.isPreloadMode0()
                    || offLineType == 1 && Config.isPreloadMode1()) {
                    handleCacheMiss(win, frame);
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /** 重新提交页面上待提交的请求；已发起时返回 true。 */
    public final boolean handleCacheMiss(BrowserWindow win, Page page) {
        Page frame0;
        Object[] array;
        String sUrl;
        int f;
        if (page == null || page.pendingData == null
            || page.pendingElement == null) {
            return false;
        } else if (page.hasFlag(0)) {
            return false;
        } else {
            array = page.document.buildRequest(page.pendingElement, 2);
            sUrl = (String) array[0];

            f = sUrl.indexOf('#');

            // 同一页面内的锚点不重新提交
            if (f != -1 && page.url.equals(sUrl.substring(0, f))) {
                return false;
            }

            frame0 = RequestFactory.createPage(((int[]) array[9])[0]);
            frame0.redirect = page.redirect;
            frame0.setFlag(0);
            win.addPage(frame0, (String) array[0]);
            startLoad(array, RequestFactory.createTargetFrom(win, page, 0, frame0));

            return true;
        }
    }

    /** 锚点匹配：URL 指向当前页面（或 ext:lp: 页面）时滚动到对应锚点并返回 true。 */
    public final boolean matchesFragment(String sUrl, BrowserWindow win) {
        boolean matched = false;
        int hashIndex;

        if ((sUrl != null) && (win != null) && (hashIndex = sUrl.lastIndexOf(35)) != -1) {
            String frag = sUrl.substring(hashIndex + 1, sUrl.length());
            String urlNoFrag = sUrl.substring(0, hashIndex);

            Page frame0 = win.getCurrentPage();
            String href;
            int lg2;

            if (frame0.url != null && (lg2 = frame0.url.lastIndexOf(35)) != -1) {
                href = frame0.url.substring(0, lg2);
            } else {
                href = frame0.url;
            }

            if (StringUtil.isEmpty(href)) {
                return false;
            }

            String hrefNoFrag = new Url(href, false).getUrl();

            if (frag != null && frag.length() != 0) {
                if (urlNoFrag.length() == 0 || urlNoFrag.equals(hrefNoFrag)) {
                    // 同页锚点跳转，导航到对应元素
                    boolean scrolled = false;
                    Element[] eElem = new Element[1];
                    eElem[0] = frame0.root;
                    int[] ei = new int[1];
                    ei[0] = -1;

                    // 逐个查找带名称的元素，直到名称与锚点相同或查找结束
                    while (true) {
                        byte[] hpg = frame0.document.findNext(frame0.root, 134217728L, null, eElem, ei, 1);

                        if (hpg != null && frag.equals(Element.getAttribute(hpg, Page.anchorKey, 0))) {
                            byte[] hre = hpg;
                            if (!frame0.isSimpleMode()) {
                                hre = frame0.document.findNext(frame0.root, -1970317581143301L, null, eElem, ei, 1);
                            }
                            if (hre != null) {
                                if (hre != null) {
                                    int[] idx = frame0.getPosition(eElem[0], ei[0]);

                                    frame0.scrollTo(idx[0], idx[1] - 2);
                                }

                                scrolled = true;
                                refresh();
                            }
                        } else if (hpg != null) {
                            continue;
                        }
                        matched = scrolled || urlNoFrag.length() == 0;
                        break;
                    }
                }

                if (urlNoFrag.startsWith("ext:lp:")) {
                    matched = true;
                }
            } else {
                matched = urlNoFrag.equals(hrefNoFrag);
            }
        }

        return matched;
    }

    /** 根据 ext:lp: 页面名查找已登记的页面并在窗口中打开。 */
    public final Page findLinkPage(String name) {
        Page frame = null;

        if (!StringUtil.isEmpty(name)) {
            String sLp = "ext:lp:";
            int page = entries == null ? 0 : entries.size();

            for (int i1 = 0; i1 < page; i1++) {
                Object[] widget = (Object[]) entries.elementAt(i1);
                String id = (String) widget[0];

                if (id.startsWith(sLp)) {
                    String lidName = id.substring(sLp.length(), id.length());

                    if (name.equals(lidName)) {
                        Favorites.setSelected((Page) widget[2]);

                        frame = createStartPageItem();
                        openPage().replacePage(frame, i1);

                        break;
                    }
                }
            }
        }

        return frame;
    }

    public final void showHelp() {
        showAlert(Strings.get(549), (Displayable) null);
    }
}
