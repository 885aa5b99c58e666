/*
 * Runs the game headless on MicroEmulator for the tests. start sets up an emulator context without
 * a display once per JVM, makes a GameMIDlet the current MIDlet so resources load, and draws into
 * a 320 by 240 off-screen image. press gives each key to keyPressed and then runs one frame, step
 * and then paint, on the calling thread; the canvas's own run loop is never started. panel and
 * text read ItemPanel fields by reflection.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** 测试用的手机: 无界面的MicroEmulator, 按键后逐帧运行并重画 */
final class Phone {
	/**
	 * Raw codes for keyPressed. -6 and -7 match the codes GameCanvas checks directly; the others
	 * go through the emulator's game-action mapping.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Non-null once the emulator is set up, so later calls to start skip the setup.
	 */
	private static Graphics screen;

	/** 像GameMIDlet一样创建游戏 */
	static GameCanvas start() {
		if (screen == null) {
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent display = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return display;
				}

				public InputMethod getDeviceInputMethod() {
					return input;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				public InputStream getResourceAsStream(String name) {
					return Phone.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			};
			new Common(context).initParams(new ArrayList(), new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			// 图片从当前MIDlet的jar中读取
			MIDletBridge.setCurrentMIDlet(new GameMIDlet());
			screen = Image.createImage(320, 240).getGraphics();
		}
		// A new canvas for each call, painted once before any key arrives.
		GameCanvas game = new GameCanvas();
		game.paint(screen);
		return game;
	}

	/** 依次按键, 每键一帧并重画 */
	static void press(GameCanvas game, int... keys) {
		for (int key : keys) {
			// Each key gets its own frame, so flags from different keys never meet in one step.
			game.keyPressed(key);
			frame(game);
		}
	}

	/** ItemPanel的内部状态, 如页面显示的说明文字descLines */
	static Object panel(GameCanvas game, String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField("itemPanel");
		field.setAccessible(true);
		Object itemPanel = field.get(game);
		field = ItemPanel.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(itemPanel);
	}

	/** 文字框中显示的说明 */
	static String text(GameCanvas game) throws Exception {
		String[] lines = (String[]) panel(game, "descLines");
		StringBuilder text = new StringBuilder();
		// The wrapped lines are joined with no separator, which gives back the full text because
		// wrapText only splits it.
		for (String line : lines) {
			text.append(line);
		}
		return text.toString();
	}

	static void frame(GameCanvas game) {
		game.step();
		// paint is called directly on the off-screen graphics rather than through repaint, so the
		// drawing code runs on every frame in the tests.
		game.paint(screen);
	}
}
