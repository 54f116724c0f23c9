import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the real window under a display (Xvfb on a machine with none), as a user runs it.
 */
public class MainFrameTest {

    @After
    public void closeWindows() throws Exception {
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
        boolean instructions = false;
        for (JTextArea area : all(frame, JTextArea.class)) {
            instructions |= area.getText().startsWith("说明：");
        }
        assertTrue(instructions);

        int background = ImageIO.read(MainFrame.class.getResourceAsStream("gif_logo.png")).getRGB(0, 0);
        Container content = frame.getContentPane();
        BufferedImage shot = new BufferedImage(content.getWidth(), content.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> content.paint(shot.createGraphics()));
        assertEquals(background, shot.getRGB(5, 5));
        assertEquals(background, shot.getRGB(50, 470));
    }

    /** Starts the program as its user does and returns its window. */
    static MainFrame start() throws Exception {
        MainFrame.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame && f.isShowing()) {
                return (MainFrame) f;
            }
        }
        throw new AssertionError("no window");
    }

    static AbstractButton button(Container in, String text) {
        for (AbstractButton b : all(in, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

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
