/*
 * Drives the real MainFrame end to end through its Swing components, as a user would, and checks
 * its window, alerts, log text and the GIF files it writes. Each test opens a window with start(),
 * then finds controls by walking the component tree with all() and matching buttons by exact text.
 * Every click runs on the event thread. Modal dialogs are handled by polling helpers: choose()
 * answers a file chooser, and alert() reads and closes the 提示！ window. closeWindows disposes every
 * window after each test, so later lookups only ever see the window of the current test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the real window under a display (Xvfb on a machine with none), as a user runs it.
 */
public class MainFrameTest {
    /**
     * Holds the pictures and output folders of one test; each test gets a fresh folder, deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        // Disposes all windows on the event thread, including alerts a failed test left open, so
        // start() and alert() in the next test cannot match a leftover window.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    public void mainOpensTheWindowWithItsControlsOnTheBackground() throws Exception {
        MainFrame frame = start();
        assertTrue(frame.isShowing());
        assertEquals("图片转GIF", frame.getTitle());
        assertTrue(button(frame, "添加图片").isEnabled());
        assertFalse(button(frame, "开始转换").isEnabled());
        assertNotNull(button(frame, "输出目录"));
        assertNotNull(button(frame, "清除已选图片"));
        assertTrue(texts(frame).contains("说明：\n"));

        // The expected background colour is the top-left pixel of the gif_logo.png resource that
        // MainFrame loads from its own package.
        int background = ImageIO.read(MainFrame.class.getResourceAsStream("gif_logo.png")).getRGB(0, 0);
        Container content = frame.getContentPane();
        BufferedImage shot = new BufferedImage(content.getWidth(), content.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Paints the whole content pane, controls included, into an offscreen image on the event
        // thread; the two sampled points must still show the logo colour, so the background is
        // painted behind the controls.
        SwingUtilities.invokeAndWait(() -> content.paint(shot.createGraphics()));
        assertEquals(background, shot.getRGB(5, 5));
        assertEquals(background, shot.getRGB(50, 470));
    }

    @Test
    public void convertsThePicturesInTheOrderAddedIntoALoopingGifInTheChosenFolder() throws Exception {
        MainFrame frame = start();
        File out = tmp.newFolder("gifout");
        choose(button(frame, "输出目录"), out);
        choose(button(frame, "添加图片"), picture("red.png", 0xff0000, 100, 80));
        File broken = tmp.newFile("broken.png");
        Files.write(broken.toPath(), "not a picture".getBytes());
        choose(button(frame, "添加图片"), broken);
        // The unreadable file only raises an alert and is never added: after green is removed, the
        // GIF has exactly two frames.
        assertEquals("无法读取该图片", alert());
        choose(button(frame, "添加图片"), picture("green.png", 0x00ff00, 100, 80));
        choose(button(frame, "添加图片"), picture("blue.png", 0x0000ff, 100, 80));
        assertTrue(texts(frame).contains("添加图片:blue.png-"));
        JScrollPane preview = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class,
                button(frame, "blue.png->移除"));
        JScrollBar bar = preview.getHorizontalScrollBar();
        // The horizontal bar sits at its end (value plus visible extent equals maximum), so the
        // preview has scrolled to the last picture added.
        assertEquals(bar.getMaximum(), bar.getValue() + bar.getVisibleAmount());

        SwingUtilities.invokeAndWait(() -> button(frame, "green.png->移除").doClick());
        SwingUtilities.invokeAndWait(() -> button(frame, "开始转换").doClick());
        assertEquals("完成转换", alert());
        assertTrue(texts(frame).contains("完成转换"));
        assertTrue(button(frame, "开始转换").isEnabled());
        assertEquals(100, all(frame, JProgressBar.class).get(0).getValue());

        // No GIF may appear in the temporary root, where the pictures live; the output goes only
        // into the chosen folder.
        assertEquals(0, tmp.getRoot().listFiles((dir, name) -> name.endsWith(".gif")).length);
        File[] gifs = out.listFiles();
        assertEquals(1, gifs.length);
        assertTrue(gifs[0].getName().matches("\\d+\\.gif"));
        ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gifs[0]));
        assertEquals(2, reader.getNumImages(true));
        assertEquals(100, reader.getWidth(0));
        assertEquals(80, reader.getHeight(0));
        assertEquals(0xff0000, reader.read(0).getRGB(50, 40) & 0xffffff);
        // Frame 1 is blue, not green, because green was removed; frames follow the order in which
        // pictures were added.
        assertEquals(0x0000ff, reader.read(1).getRGB(50, 40) & 0xffffff);
        IIOMetadataNode loop = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(0)
                .getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("ApplicationExtension").item(0);
        assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
        byte[] loopCount = (byte[]) loop.getUserObject();
        // The NETSCAPE extension data holds a sub-block id, then a little-endian loop count in
        // bytes 1 and 2; a count of 0 means the GIF loops forever.
        assertEquals(0, loopCount[1] | loopCount[2]);
    }

    @Test
    public void refusesToConvertWithoutTwoPicturesOfOneSizeAndAnOutputFolder() throws Exception {
        MainFrame frame = start();
        File out = tmp.newFolder("gifout");
        File a = picture("a.png", 0xff0000, 100, 80);
        File b = picture("b.png", 0x00ff00, 100, 80);
        choose(button(frame, "输出目录"), out);
        choose(button(frame, "添加图片"), a);
        SwingUtilities.invokeAndWait(() -> button(frame, "a.png->移除").doClick());
        // Adding and then removing the only picture leaves the list empty, just as clearing does
        // below.
        assertEquals("请添加图片", pressStart(frame));
        choose(button(frame, "添加图片"), a);
        choose(button(frame, "添加图片"), b);
        SwingUtilities.invokeAndWait(() -> button(frame, "清除已选图片").doClick());
        assertEquals("请添加图片", pressStart(frame));
        choose(button(frame, "添加图片"), a);
        assertEquals("请多选几张图片", pressStart(frame));
        choose(button(frame, "添加图片"), picture("wide.png", 0x0000ff, 120, 80));
        // a.png is 100 by 80 and wide.png is 120 by 80, so the sizes differ and nothing may be
        // written, as the next line checks.
        assertEquals("请添加同样尺寸的图片", pressStart(frame));
        assertEquals(0, out.list().length);

        SwingUtilities.invokeAndWait(frame::dispose);
        MainFrame second = start();
        choose(button(second, "添加图片"), a);
        choose(button(second, "添加图片"), b);
        // The second window has had no output folder chosen; the refusal must leave the start
        // button enabled and the progress bar hidden.
        assertEquals("请设置gif保存目录", pressStart(second));
        assertTrue(button(second, "开始转换").isEnabled());
        assertFalse(all(second, JProgressBar.class).get(0).isVisible());
        File gone = tmp.newFolder("gone");
        choose(button(second, "输出目录"), gone);
        // The chosen folder is deleted after it is selected, so only writing fails, giving 转换失败
        // while the button is re-enabled.
        assertTrue(gone.delete());
        assertEquals("转换失败", pressStart(second));
        assertTrue(button(second, "开始转换").isEnabled());
    }

    @Test
    public void cancellingAChooserChangesNeitherTheOutputFolderNorThePictures() throws Exception {
        MainFrame frame = start();
        File out = tmp.newFolder("gifout");
        choose(button(frame, "输出目录"), out);
        choose(button(frame, "输出目录"), tmp.newFolder("other"), false);
        // Cancelling keeps the first folder: the log still holds its absolute path followed by a
        // newline.
        assertTrue(texts(frame).contains("输出目录:" + out.getAbsolutePath() + "\n"));
        choose(button(frame, "添加图片"), picture("red.png", 0xff0000, 100, 80), false);
        assertFalse(texts(frame).contains("添加图片:red.png"));
    }

    @Test
    public void convertImageToArrayIndexesRowThenColumn() {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(2, 1, 0xff123456);
        // A 3-wide, 2-high image yields 2 rows of 3, so the pixel set at x=2, y=1 is read back at
        // rgb[1][2].
        int[][] rgb = MainFrame.convertImageToArray(image);
        assertEquals(2, rgb.length);
        assertEquals(3, rgb[0].length);
        assertEquals(0xff123456, rgb[1][2]);
    }

    /** Needs the stand-in desktop of stubs/desktop-run, whose stand-in browser records what it opens. */
    @Test
    public void clickingTheAuthorLinkOpensTheAuthorsPageInTheBrowser() throws Exception {
        MainFrame frame = start();
        // The environment variable must name the record file; if it is unset, new File(null)
        // throws a NullPointerException.
        File record = new File(System.getenv("STAND_IN_BROWSER_RECORD"));
        for (JLabel link : all(frame, JLabel.class)) {
            if (link.getText().contains("关于作者")) {
                // Sends a synthetic left click at (5,5) to every label whose text mentions 关于作者,
                // so its mouse listener runs as it would for a real click.
                SwingUtilities.invokeAndWait(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
            }
        }
        // Opening the page happens outside this process, so the test polls for up to 20 seconds,
        // every 50 ms, until the record file lists the expected page.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (record.exists() && Files.readAllLines(record.toPath()).contains("http://author.example")) {
                return;
            }
        }
        throw new AssertionError("the browser was not asked to open http://author.example");
    }

    /**
     * Writes a solid-colour PNG into the temporary folder; TemporaryFolder.newFile throws if that
     * name already exists, so each name is used once per test.
     */
    File picture(String name, int rgb, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        File file = tmp.newFile(name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Presses 开始转换 and returns what its 提示！ window says. */
    static String pressStart(MainFrame frame) throws Exception {
        SwingUtilities.invokeAndWait(() -> button(frame, "开始转换").doClick());
        return alert();
    }

    /** Waits for the 提示！ window, closes it and returns its message. */
    static String alert() throws Exception {
        // Polls every 20 ms for up to 20 seconds. The first JLabel found inside the alert window
        // is taken as its message.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && "提示！".equals(f.getTitle())) {
                    String text = all(f, JLabel.class).get(0).getText();
                    SwingUtilities.invokeAndWait(f::dispose);
                    return text;
                }
            }
        }
        throw new AssertionError("no 提示！ window");
    }

    static void choose(AbstractButton button, File file) throws Exception {
        choose(button, file, true);
    }

    /** Presses a button that opens a file chooser, selects the file in it, then approves or cancels. */
    static void choose(AbstractButton button, File file, boolean approve) throws Exception {
        // invokeLater rather than invokeAndWait: the chooser is modal, so the click does not
        // return until the chooser closes, and waiting for it here would block the test thread.
        SwingUtilities.invokeLater(button::doClick);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Window w : Window.getWindows()) {
                // Hidden windows contribute an empty list, so choosers from already closed dialogs
                // are never answered.
                for (JFileChooser jfc : w.isShowing() ? all(w, JFileChooser.class) : new ArrayList<JFileChooser>()) {
                    SwingUtilities.invokeAndWait(() -> {
                        jfc.setSelectedFile(file);
                        if (approve) {
                            jfc.approveSelection();
                        } else {
                            jfc.cancelSelection();
                        }
                    });
                    // An empty task queued after the selection, letting the event thread work
                    // through what closing the chooser posted before the caller inspects the
                    // window.
                    SwingUtilities.invokeAndWait(() -> { });
                    return;
                }
            }
        }
        throw new AssertionError("no file chooser");
    }

    /**
     * Joins the text of every text area, each ending in a newline, so callers can match a whole
     * line by including its trailing newline.
     */
    static String texts(Container in) {
        StringBuilder text = new StringBuilder();
        for (JTextArea area : all(in, JTextArea.class)) {
            text.append(area.getText()).append('\n');
        }
        return text.toString();
    }

    /** Starts the program as its user does and returns its window. */
    static MainFrame start() throws Exception {
        // The frames are checked right after main returns, with no waiting, so this relies on main
        // having made the window showing by then.
        MainFrame.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            // Disposed windows from earlier tests can still be listed, so only a showing MainFrame
            // counts.
            if (f instanceof MainFrame && f.isShowing()) {
                return (MainFrame) f;
            }
        }
        throw new AssertionError("no window");
    }

    /**
     * Returns the first button whose text matches exactly, in the depth-first order of all();
     * AbstractButton also covers toggle buttons and menu items.
     */
    static AbstractButton button(Container in, String text) {
        for (AbstractButton b : all(in, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Depth-first, parent before children, over getComponents, so nested panels, scroll panes and
     * viewports are searched; get(0) is the first match in that order.
     */
    static <T> List<T> all(Container in, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : in.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }
}
