/*
 * Shows a modal help or tip dialog over a widget container and keeps a saved bit mask of the tip
 * pages the user has turned off. showHelp loads that mask on first use from the HELP_CFG record.
 * It then builds a ContentPage with either the full guide (mode 1) or a short tip page picked by
 * one flag bit plus two opt-out checkboxes, and it sizes, centres and attaches the dialog. While
 * the dialog is open it replaces TextItem's shared static colours and shadow setting, and
 * onTransitionEnd puts them back; every close path goes through onTransitionEnd. Form events come
 * back through onWidgetEvent, which closes the dialog, reopens it as the full guide, or clears
 * bits in the mask, and saveConfig writes the mask back.
 */
package unnamed;

import com.pellanex.xbrowser.UiTheme;
import com.pellanex.xbrowser.WebUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The last dialog built is kept in instance so that hideHelp can close it.
 */
public final class HelpDialog extends AbstractWidget implements WidgetListener {

	/**
	 * Most recently shown dialog; each showHelp call replaces it, and only hideHelp clears it.
	 */
	private static HelpDialog instance;
	/**
	 * Scrollable content form that receives this dialog's key events and reports link and script
	 * events back to it as its listener.
	 */
	private ContentPage helpForm;
	private Picture background = ImageOps.createFilled(10, 10, 0, 100);
	/**
	 * Flag value this dialog was opened with; it is toggled out of helpFlags when the user ticks
	 * the single no-tip box.
	 */
	private int flagBit;
	/**
	 * Heading painted centred in the title band; it stays null when showHelp matches no tip page,
	 * and then no heading is drawn.
	 */
	private String title;
	/**
	 * Values of TextItem's static style fields, captured before this dialog overrides them and
	 * restored in onTransitionEnd.
	 */
	private int savedBgColor;
	private int savedTextColor;
	private boolean savedNightMode;
	// Bit mask of the tip pages that are still shown automatically; -1 until loaded from the record store.
	private static int helpFlags = -1;

	/**
	 * Opens a dialog on gg1. Mode 1 always builds the full guide. Any other mode builds the tip
	 * page for flags, and mode 2 also skips it when helpFlags has none of those bits left.
	 * Example: with the default mask 2147483647 and flags 536870912 (bit 29), the AND is non-zero,
	 * so the tip is shown. Once that bit is cleared, the AND is 0 and the call returns without
	 * building anything.
	 */
	public static void showHelp(WidgetContainer2 gg1, int mode, int flags) {
		if (helpFlags == -1) {
			byte[] data;
			// A missing record means first use: all 31 low bits are set, so every tip page is
			// shown.
			if ((data = WebUtils.readRecord("HELP_CFG", false)) == null) {
				helpFlags = 2147483647;
			} else {
				try {
					DataInputStream stream;
					helpFlags = (stream = new DataInputStream(new ByteArrayInputStream(data))).readInt();
				} catch (Exception ex) {
					// A record that cannot be read as an int gives 0, which suppresses every
					// mode-2 tip.
					helpFlags = 0;
				}
			}
		}
		if (mode == 2 && (helpFlags & flags) == 0) {
			return;
		}
		// The new dialog replaces instance before its contents are built; by this point the
		// constructor has already swapped TextItem's styles.
		HelpDialog created = instance = new HelpDialog(mode, flags);
		int savedFlags = flags;
		int modeValue = mode;
		HelpDialog dialog = created;
		// One font serves every body line, the OK label and the button width calculation.
		TextMetrics font = UiTheme.tileSlot0Mode8;
		if (modeValue == 1) {
			dialog.title = "帮助";
			// Each section is a heading and a divider, then startListItem before every entry, and
			// endList closes the list before the next heading.
			dialog.helpForm.addText("按键说明", UiTheme.tileSlot1Mode0, 9499009, 16, 0, null);
			dialog.helpForm.addDivider(3, 1, 9499009);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\u2191\uff0c\u2193\uff1a\u5411\u524d\uff08\u4e0a\uff09\u6216\u5411\u540e\uff08\u4e0b\uff09\u79fb\u52a8\u5149\u6807\u3002", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("←，→：主页上向左或向右移动光标，浏览网页时向上或向下翻屏。", font, 16777215, 32, 4,
					null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF10\u952E\uFF1A\u8FD4\u56DE\u4E3B\u9875\u3002", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF11\u952E\uFF1A\u6FC0\u6D3B\uFF11\u952E\u83DC\u5355\u3002", font, 16777215, 32, 4,
					null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF13\u952E\uFF1A\u5207\u6362\u7A97\u53E3\uFF0C\u957F\u6309\uFF13\u952E\u8FDB\u5165\u9884\u89C8\u65B9\u5F0F\u5207\u6362\u7A97\u53E3\u3002", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF14\u952E\uFF1A\u5206\u9875\u6A21\u5F0F\u4E0B\u5411\u524D\u7FFB\u9875\u3002", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF15\u952E\uFF1A\u83B7\u53D6\u5E2E\u52A9\uFF0C\u6D4F\u89C8\u56FE\u7247\u65F6\u653E\u5927\u56FE\u7247\u3002", font, 16777215,
					32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF16\u952E\uFF1A\u5206\u9875\u6A21\u5F0F\u4E0B\u5411\u540E\u7FFB\u9875\u3002", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF17\u952E\uFF1A\u540E\u9000\u3002", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF19\u952E\uFF1A\u524D\u8FDB\u3002", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF0A\u952E\uFF1A\u5237\u65B0\u3002\uFF08\u5728\u4F7F\u7528\u81EA\u5E26\u62FC\u97F3\u8F93\u5165\u6CD5\u65F6\uFF0C\u5207\u6362\u5907\u9009\u7684\u62FC\u97F3\u7EC4\u5408\uFF09", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF23\u952E\uFF08\u9000\u683C\u952E\uFF09\uFF1A\u5173\u95ED\u7A97\u53E3\uFF0C\u6216\u5220\u9664\u4E66\u7B7E\uFF0C\u5386\u53F2\u8BB0\u5F55\u4EE5\u53CA\u4E0B\u8F7D\u4EFB\u52A1\u4E2D\u9009\u4E2D\u7684\u9879\u76EE\u3002", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF03\u952E\uFF1A\u6FC0\u6D3B\u5FEB\u6377\u952E\u3002", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("左键：激活主菜单，确认选中的菜单项。", font, 16777215, 32, 4,
					null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("中键：点击链接，确认输入和执行。", font, 16777215, 32, 4,
					null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\u53F3\u952E\uFF1A\u53D6\u6D88\u5F53\u524D\u64CD\u4F5C\u6216\u540E\u9000\uFF0C\u53D6\u6D88\u83DC\u5355\uFF0C\u53D6\u6D88\u5F39\u51FA\u7A97\u53E3\u53CA\u5730\u5740\u680F\u3002", font,
					16777215, 32, 4, null);
			dialog.helpForm.endList();
			dialog.helpForm.addText("操作小贴士", UiTheme.tileSlot1Mode0, 9499009, 16, 8, null);
			dialog.helpForm.addDivider(3, 1, 9499009);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF10\u952E\u8FD4\u56DE\u4E3B\u9875\u3002", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF13\u952E\u8FD4\u56DE\u4E4B\u524D\u6240\u5728\u7A97\u53E3\u6216\u5728\u7A97\u53E3\u95F4\u5207\u6362\u3002", font, 16777215, 32, 4,
					null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\u987A\u5E8F\u70B9\u51FB\u6570\u5B57\u952E\uFF11\uFF0D\uFF17\uFF0D\uFF15\u56DE\u5230\u9875\u9996\uFF0C\uFF11\uFF0D\uFF17\uFF0D\uFF16\u56DE\u5230\u9875\u5C3E\u3002", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF11\uFF0D\uFF17\uFF0D\uFF11\u53EF\u91CD\u65B0\u8F7D\u5165\u9875\u9762\u4E0A\u7684\u56FE\u7247\u800C\u4E0D\u7528\u91CD\u65B0\u8F7D\u5165\u7F51\u9875\u3002", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF03\uFF10\u8F93\u5165\u7F51\u5740\u3002", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF03\uFF11\u65B0\u5EFA\u7A97\u53E3\u3002", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF03\uFF13\u5207\u6362\u5DF2\u6709\u7684\u7A97\u53E3\u3002", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF11\uFF0D\uFF12\u6216\uFF23\u952E\u5173\u95ED\u5F53\u524D\u7A97\u53E3\uFF08\u53EA\u5269\u4E00\u4E2A\u65F6\u4E0D\u80FD\u5173\u95ED\uFF09\u3002", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF03\uFF12\u8FDB\u5165\u4E66\u7B7E\u3002", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF11\uFF0D\uFF16\u6216\uFF03\uFF14\u628A\u5F53\u524D\u9875\u52A0\u5165\u4E66\u7B7E\u3002", font, 16777215, 32, 4,
					null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF03\uFF15\u8FDB\u5165\u9AD8\u7EA7\u641C\u7D22\u3002", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF03\uFF17\u8FDB\u5165\u4E0B\u8F7D\u7BA1\u7406\u3002", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\u6D4F\u89C8\u56FE\u7247\u65F6\uFF0C\uFF15\u653E\u5927\uFF0C\u518D\u70B9\u51FB\u4E00\u6B21\u7F29\u5C0F\u3002", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\u70B9\u51FB\u5DE6\u952E\u5728\u9AD8\u7EA7\u641C\u7D22\u754C\u9762\u91CC\u53EF\u4EE5\u76F4\u63A5\u63D0\u4EA4\u641C\u7D22\u3002", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("\uFF0A\u952E\u65E2\u53EF\u4EE5\u5237\u65B0\u7F51\u9875\uFF0C\u4E5F\u53EF\u4EE5\u5237\u65B0\u5E94\u7528\u3002\uFF08\u5728\u4F7F\u7528\u81EA\u5E26\u62FC\u97F3\u8F93\u5165\u6CD5\u65F6\uFF0C\u5207\u6362\u5907\u9009\u7684\u62FC\u97F3\u7EC4\u5408\uFF09", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText(" \uFF03 8 \u67E5\u770B\u5E2E\u52A9\u3002", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("1-9\u53ef\u4ee5\u5feb\u901f\u53d1\u9001\u5f53\u524d\u9875\u9762\u6216\u94fe\u63a5\u7f51\u5740\u7ed9\u5176\u4ed6\u670b\u53cb\u3002", font, 16777215,
					32, 4, null);
			dialog.helpForm.endList();
			dialog.helpForm.addText("设置说明", UiTheme.tileSlot1Mode0, 9499009, 16, 8, null);
			dialog.helpForm.addDivider(3, 1, 9499009);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("主题颜色：设置浏览器的背景颜色，使用方向键可在各种颜色键切换或调整各种颜色的比重。", font, 16777215,
					32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("背景图片：设置浏览器的背景图片，目前有4种选择。", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("夜间模式：选择开启夜景模式可以使网页背景和字体颜色变暗，适合夜间浏览网页。", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("字体大小：选择网页内显示文字的大小，分为小、中、大三个标准。", font, 16777215, 32, 4,
					null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("链接下划线：选择链接文字底部的下划横线是否显示，可选择深或浅两种形态的下划线。", font, 16777215,
					32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("网页图片质量：选择网页内显示图片的质量，选择“全彩”可获得最佳的图片显示效果，选择“标准”可获得较为美观的图片显示效果，同时大幅度减少流量，选择“精简”可适当缩小图片的尺寸，以获得比“标准”更低的网络流量，选择“无图”则网页上图片都会用一个笑脸图片代替，这时的网络流量最少（笑脸图片本身不增加流量）。", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("浏览模式：浏览网页默认显示网页的全部内容，可以选择分页模式，这时网页内容将分成若干页，您可根据需要查看自己想看的部分，没有打开的页上的图片不会被下载，因此不会产生相应的流量。", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("动态效果：开启或关闭打开网页时的动态效果，如平滑滚动，图片展开等。", font, 16777215, 32,
					4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("背光灯延时：设置使用浏览器时屏幕背光灯亮的延长时间。", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("提醒方式：选择在GO浏览器完成一定操作，比如网页打开完毕，下载任务完成时的提醒动作，可以选震动或者铃音方式，也可以选择没有任何提示。", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("下载保存：选择存储卡，下载的文件将保存至“存储卡\\go_java\\downloads”文件夹下；选择手机，下载的文件将保存至“手机\\go_java\\downloads”文件夹下。选择自定义，则可以手工输入一个保存下载文件的路径。软件安装时将根据您安装浏览器的位置决定默认的下载保存位置，安装在手机上，则默认选择“手机”。", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("WAP中转：默认将使用服务器压缩中转WAP站点的网页数据，能提高打开WAP站点的速度并降低网络流量，但可能会遇到某些WAP站点拒绝访问或返回的网页内容不正常的情况，这时您需要选择不使用中转方式来访问这些WAP站点。", font,
					16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("清除记录：选择清除访问网页的历史记录，页面缓存以及cookie，可以释放一些存储空间。历史记录里保存了您使用浏览器后访问过的网址的记录，页面缓存是缓存在手机本地存储器的页面内容，cookie是网站为了识别用户身份而发到手机并保存的数据（通常经过加密）。", font, 16777215, 32, 4, null);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("恢复默认设置：使用这个功能可以将各设置项目的值恢复到出厂默认状态", font,
					16777215, 32, 4, null);
			dialog.helpForm.endList();
			dialog.helpForm.addText("资费说明", UiTheme.tileSlot1Mode0, 9499009, 16, 8, null);
			dialog.helpForm.addDivider(3, 1, 9499009);
			dialog.helpForm.startListItem();
			dialog.helpForm.addText("GO浏览器的下载、安装和使用完全免费，示例公司不收取任何费用。使用GO浏览器上网会产生一定的流量费用，流量费用由运营商收取。各地区流量收费标准可能不同，请您咨询当地运营商了解详情。", font, 16777215,
					32, 4, null);
			dialog.helpForm.endList();
			dialog.helpForm.addText("", font, 16777215, 16, 10, null);
			// Button width is the label width plus 12 on each side. The x argument centres the
			// button in the form and shifts it 4 to the left: a form width of 200 and label width
			// of 40 give okWidth 64 and x = (200 - 64) / 2 - 4 = 64.
			int okWidth = font.stringWidth(" 确定 ") + 12 + 12;
			// The OK item is registered inside a script labelled help_help, so pressing it returns
			// through onWidgetEvent as a ValueProperty with that label and simply closes the
			// dialog. clearScripts ends the script so that later items are not attached to it.
			dialog.helpForm.beginScript("help_help", "get");
			MenuItem2 okItem = dialog.helpForm.addMenuItem(1, "help_ok", " 确定 ", null, font, 0, 0, Integer.MAX_VALUE,
					32, (dialog.helpForm.getWidth() - okWidth) / 2 - 4);
			dialog.helpForm.setScriptVariable("help_ok", okItem);
			dialog.helpForm.clearScripts();
			// Image appended below the button, outside the script.
			Picture poweredIcon = Picture.loadImage("/about/product_powered.png");
			dialog.helpForm.addImageBlock(poweredIcon, 16, 8, -1, null);
		} else {
			// The known tip pages are the single-bit values 1 << 30, 1 << 29, 1 << 27 and 1 << 26.
			// Any other value leaves the title null, and the page then holds only the checkboxes
			// and the button.
			if (savedFlags == 1073741824) {
				dialog.title = "欢迎使用GO浏览器";
				dialog.helpForm.addText("手握小屏幕,胸怀大世界！", font, 8506865, 16, 0,
						null);
				dialog.helpForm.addText("GO带你畅游移动互联网，更炫，更快，更省钱！", font, 15827429, 16, 8, null);
				dialog.helpForm.addText("以下是简单的操作说明，请点击５键获取详细的", font,
						16777215, 16, 8, null);
				// This text carries the link target help_go, which onWidgetEvent turns into
				// opening the full guide.
				dialog.helpForm.addText("帮助", font, 9814783, 32, 2, "help_go");
				dialog.helpForm.addDivider(3, 1, 9499009);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("左键激活主菜单，右键取消或后退。", font, 16777215, 32, 4,
						null);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("０键返回主页，３键切换窗口。", font, 16777215, 32, 4,
						null);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("１键激活１键菜单，＃键激活快捷键。", font, 16777215, 32, 4,
						null);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("使用方向键可以在主页的各个项目间自由切换，按中央键确定选择。", font,
						16777215, 32, 4, null);
				dialog.helpForm.endList();
			} else if (savedFlags == 536870912) {
				dialog.title = "书签管理说明";
				dialog.helpForm.addDivider(3, 1, 9499009);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("左键激活主菜单，１键激活１键菜单，＃键激活快捷键。", font, 16777215, 32,
						4, null);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("用中键点击选中的书签可以打开该网页，也可以使用菜单项后台打开。", font,
						16777215, 32, 4, null);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("点击Ｃ键删除选中的书签。可以使用菜单项添加或编辑书签。", font,
						16777215, 32, 4, null);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("点击字母键可以按字母顺序查找书签，输入的字母将高亮显示在右边的字母边栏里。", font,
						16777215, 32, 4, null);
				dialog.helpForm.endList();
			} else if (savedFlags == 134217728) {
				dialog.title = "下载管理说明";
				dialog.helpForm.addDivider(3, 1, 9499009);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("下载管理界面分为两个屏幕显示，左边一屏显示正在下载的任务，右边一屏显示已经下载完成的任务。", font,
						16777215, 32, 4, null);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("左键激活主菜单，１键激活１键菜单，＃键激活快捷键。", font, 16777215, 32,
						4, null);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("用中键点击选中的正在下载任务，可以暂停或开始该任务。", font,
						16777215, 32, 4, null);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("在已经下载任务列表里，用中键点击选中的项目．图片可以直接打开浏览，５键放大，０键缩小。歌曲可以直接播放，再次点击可以停止播放。其他文件，如txt等可自动打开。", font,
						16777215, 32, 4, null);
				dialog.helpForm.endList();
			} else if (savedFlags == 67108864) {
				dialog.title = "应用说明";
				dialog.helpForm.addDivider(3, 1, 9499009);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("左键激活主菜单，１键激活１键菜单，#键激活快捷键。", font, 16777215, 32,
						4, null);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("点击＊键或主菜单的“刷新”项可以更新每个应用的内容。", font, 16777215, 32, 4,
						null);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("每个应用界面上可以用上下方向键在各个项目之间切换，高亮的项目可以点击进入网页或激活相应的功能。", font, 16777215, 32,
						4, null);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("左右方向键在各个应用之间切换。", font, 16777215, 32, 4, null);
				dialog.helpForm.startListItem();
				dialog.helpForm.addText("广告应用只需点击确认进行播放，或点击右键退出。", font, 16777215, 32, 4,
						null);
				dialog.helpForm.endList();
			}
			// Both checkboxes and the OK button belong to the help_tip script, so submitting it
			// delivers their states together in one ValueProperty. The checkbox label texts are
			// what onWidgetEvent matches on.
			dialog.helpForm.beginScript("help_tip", "get");
			ToggleButton noTipBox = dialog.helpForm.addToggleButton("help_no_tip", "help_no_tip", false, 16, 8);
			dialog.helpForm.setScriptVariable("help_no_tip", noTipBox);
			dialog.helpForm.addText("不再提示", font, 16777215, 32, 4, null);
			ToggleButton noTipAllBox = dialog.helpForm.addToggleButton("help_no_tip_all", "help_no_tip_all", false, 16, 4);
			dialog.helpForm.setScriptVariable("help_no_tip_all", noTipAllBox);
			dialog.helpForm.addText("关闭所有界面提示", font, 16777215, 32, 4, null);
			dialog.helpForm.addText("", font, 16777215, 16, 10, null);
			int okWidth = font.stringWidth(" 确定 ") + 12 + 12;
			MenuItem2 okItem = dialog.helpForm.addMenuItem(1, "help_ok", " 确定 ", null, font, 0, 0, Integer.MAX_VALUE,
					32, (dialog.helpForm.getWidth() - okWidth) / 2 - 4);
			dialog.helpForm.setScriptVariable("help_ok", okItem);
			dialog.helpForm.clearScripts();
			Picture poweredIcon = Picture.loadImage("/about/product_powered.png");
			dialog.helpForm.addImageBlock(poweredIcon, 16, 8, -1, null);
		}
		// Shrinks the height to the form content plus 16, never beyond the constructor's
		// five-sixths of the screen. This must run before centring, because centring reads the
		// final size.
		dialog.setSize(dialog.width, Math.min(dialog.height, dialog.helpForm.getContentHeight() + 16));
		// Centre the dialog on screen.
		instance.setAnimatedPosition(4098, new int[] { (DisplayManager.getWidth() - instance.getWidth()) / 2,
				(DisplayManager.getHeight() - instance.getHeight()) / 2, 4132 });
		instance.attachTo(gg1, false, false);
	}

	/**
	 * Closes the current dialog, restoring TextItem's styles, and forgets it; a second call does
	 * nothing.
	 */
	public static void hideHelp() {
		if (instance != null) {
			instance.onTransitionEnd();
			instance = null;
		}
	}

	/**
	 * Saves helpFlags as a single big-endian int under HELP_CFG, the format showHelp reads back.
	 * Checkbox changes stay only in memory until this runs, and any write failure is swallowed.
	 */
	public static void saveConfig() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream dataStream;
			(dataStream = new DataOutputStream(stream)).writeInt(helpFlags);
			WebUtils.writeRecord("HELP_CFG", stream.toByteArray(), true);
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Sizes the dialog to five-sixths of the screen in each dimension and places the form below a
	 * title band whose height comes from the heading font width. The shared TextItem statics are
	 * saved before they are overwritten, so onTransitionEnd can restore them.
	 */
	private HelpDialog(int mode, int flags) {
		super(1, 0, 0, DisplayManager.getWidth() * 5 / 6, DisplayManager.getHeight() * 5 / 6);
		this.flagBit = flags;
		savedBgColor = TextItem.selectedColor;
		savedTextColor = TextItem.defaultColor;
		savedNightMode = TextItem.useShadow;
		TextItem.selectedColor = 16777215;
		TextItem.defaultColor = 9814783;
		TextItem.useShadow = true;
		// The form is inset from the top by the heading font width plus 10 and is 2 wider than the
		// dialog; its height is reduced by the same inset.
		helpForm = new ContentPage(0, UiTheme.tileSlot1Mode0.getWidth() + 10, this.width + 2, this.height - UiTheme.tileSlot1Mode0.getWidth() - 10);
		helpForm.lineSpacing = 4;
		// Routes the form's link and script events to onWidgetEvent.
		helpForm.setListener((WidgetListener) this);
		// Colour -1 leaves the form unfilled, so the dialog background shows through.
		helpForm.setBgColor(-1);
		addChild((Widget) helpForm);
	}

	/**
	 * Nothing is drawn here; all painting happens in paintContent.
	 */
	protected final void drawContent(GraphicsContext g2) {
	}

	/**
	 * Common close path for keys, links, buttons and hideHelp: it clears the form, restores the
	 * three TextItem statics saved by the constructor, then hides. It does not clear instance.
	 */
	public final void onTransitionEnd() {
		helpForm.reset();
		TextItem.selectedColor = savedBgColor;
		TextItem.defaultColor = savedTextColor;
		TextItem.useShadow = savedNightMode;
		hide();
	}

	/**
	 * Clears the form again once hiding completes, whichever path hid it.
	 */
	protected final void onHidden() {
		helpForm.reset();
	}

	protected final void onShown() {
	}

	/**
	 * Paints back to front: tiled background, nine-patch frame, centred title, a grey rule under
	 * the title band, then the form.
	 */
	protected final void paintContent(GraphicsContext g2) {
		GraphicsUtil.tileImage(g2, 0, 0, this.width, this.height, this.background);
		WebUtils.drawNinePatch(g2, 0, 0, this.width, this.height, false, UiTheme.borderFrames, 100);
		// Title band height. The rule at titleHeight + 3 lies between the title and the form,
		// which starts at the font width plus 10.
		int titleHeight = UiTheme.tileSlot1Mode0.getWidth() + 4;
		g2.setColor(9499009);
		if (this.title != null) {
			UiTheme.tileSlot1Mode0.drawString2(g2, this.title, this.width / 2, titleHeight / 2, 3);
		}
		g2.setColor(6316128);
		g2.drawLine(4, titleHeight + 3, this.width - 4, titleHeight + 3);
		paintChild(g2, helpForm);
	}

	protected final void onHideStart() {
	}

	/**
	 * The dialog has no per-tick work of its own.
	 */
	protected final boolean onTick() {
		return false;
	}

	protected final boolean hasPendingTransition() {
		return false;
	}

	/**
	 * The form handles the key first, and only an unhandled right soft key closes the dialog. The
	 * method always returns true, reporting every key as handled.
	 */
	public final boolean onKeyPress(int key) {
		if (!helpForm.onKeyPress(key)) {
			if (key == Platform.softKeyRight)
				onTransitionEnd();
		}

		return true;
	}

	/**
	 * Forwards key releases to the form and, like onKeyPress, reports them as handled.
	 */
	public final boolean onKeyUp(int key) {
		helpForm.onKeyUp(key);
		return true;
	}

	public final boolean onKeyDown(int key) {
		helpForm.onKeyDown(key);
		return true;
	}

	/**
	 * Acts only on events from helpForm. Code 259 carries a link target string, and code 16387
	 * with i1 equal to 1 carries the submitted ValueProperty of a script.
	 */
	public final void onWidgetEvent(Widget widget, int i, Object o, int i1) {
		Object unused = null;
		if (widget == this.helpForm) {
			String url;
			if (i == 259) {
				// Non-web targets other than help_go are ignored and leave the dialog open; http
				// and https targets only close the dialog.
				if ((!(url = (String) o).startsWith("http://")) && (!url.startsWith("https://"))) {
					if (url.equals("help_go")) {
						// The container is fetched before onTransitionEnd hides the dialog, then
						// used to reopen the full guide in mode 1 with flags 0; if it is null,
						// nothing reopens.
						WidgetContainer2 current = getBuffer();
						onTransitionEnd();
						if (current != null) {
							showHelp(current, 1, 0);
						}
					}

					return;
				}

				onTransitionEnd();
			} else if (i == 16387) {
				if (i1 != 1) {
					return;
				} else {
					ValueProperty property;
					if ((property = (ValueProperty) o) != null) {
						if (property.label.equals("help_tip")) {
							int noTip = 0;
							int noTipAll = 0;
							// Scans the submitted entries for the two checkboxes by label text,
							// skipping entries that are not ToggleButtons.
							for (int index = 0; index < property.events.size(); ++index) {
								KeyedValue entry;
								if ((entry = (KeyedValue) property.events.get(index)).value instanceof ToggleButton) {
									ToggleButton checkbox;
									if ((checkbox = (ToggleButton) entry.value).getLabelText().equals("help_no_tip")
											&& checkbox.isSelected()) {
										noTip = 1;
									} else if (checkbox.getLabelText().equals("help_no_tip_all") && checkbox.isSelected()) {
										noTipAll = 1;
									}
								}
							}
							// The dialog closes before the mask is updated.
							onTransitionEnd();
							// Closing all tips wins over the single box: helpFlags becomes 0, so
							// every later mode-2 call returns early. With neither box ticked the
							// mask is unchanged.
							if (noTipAll == 0) {
								if (noTip != 0) {
									// XOR toggles this page's bit. For example, 2147483647 ^ (1 <<
									// 29) clears bit 29 and leaves the others set.
									helpFlags ^= this.flagBit;
								}

								return;
							}

							helpFlags = 0;
						} else if (property != null && property.label.equals("help_help")) {
							// The full guide's OK button submits help_help and simply closes the
							// dialog.
							onTransitionEnd();
						}
					}
				}
			}
		}
	}
}
