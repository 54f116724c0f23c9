/*
 * Collects JPG and PNG images chosen by the user in a Swing window, shows each with its own remove
 * button, and encodes the kept images, in the order they were added, into one animated GIF using
 * the gifencoder library. The add listener reads each file with ImageIO into the shared
 * bufferedImages list and logs the action to recordText, while the per-image remove buttons and
 * the clear button take images back out of that same list. The start listener checks that there
 * are at least two images, that neighbouring images have the same width and height, and that an
 * output folder has been set, then runs startTransform on a new thread. startTransform turns every
 * image into a row-major ARGB array, writes the frames to a timestamp-named file in outputPath,
 * and advances the progress bar as it goes.
 */
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MainFrame extends JFrame {
    /**
     * Kept only so it can be handed to BackgroundPanel, which paints it across the whole content
     * pane.
     */
    private BufferedImage bgImage;
    private Container ct;
    private BackgroundPanel bgp;

    private JPanel jPanel;
    private JScrollPane jScrollPane;
    private JScrollPane recordPane;
    private JScrollBar sBar;
    private JButton addJb;
    private JButton startJb;
    private JButton outPutJb;
    private JButton clearJb;

    private JTextArea outPutText;
    private JTextArea recordText;
    private JTextArea explaintText;
    private JLabel meLabel;
    private JProgressBar jProgressBar;
    /**
     * Frames in GIF order; the add, remove, clear and start listeners share this list, and
     * startTransform reads it on its worker thread.
     */
    private ArrayList<BufferedImage> bufferedImages = new ArrayList<>();
    private int width = 0;
    private int height = 0;
    /**
     * Recomputed on every start click; it stays true only if every adjacent pair of images has
     * equal width and height.
     */
    private boolean isSizeSame;
    /**
     * Set at the start of each startTransform run so that transformFailed can log the same file
     * name.
     */
    private String name;
    private String outputPath;
    /**
     * Parent folder of the last image file added, so the next chooser opens there; null until a
     * file is first added.
     */
    private String lastDirec;
    /**
     * Produces the HH:mm:ss stamp that ends every line of the activity log.
     */
    private SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

    /**
     * The logo is loaded from the classpath beside this class and becomes the window background.
     */
    public static void main(String[] args) throws IOException {
        new MainFrame("图片转GIF", ImageIO.read(MainFrame.class.getResourceAsStream("gif_logo.png")));
    }

    public MainFrame(String title, BufferedImage image) {  //创建Frame窗口
        super(title);
        try {
            ImageIO.read(getClass().getResourceAsStream("gif_logo.png"));

        } catch (IOException e) {
            e.printStackTrace();
        }

        bgImage = image;//获取背景图
        setSize(512, 512);//窗口大小尺寸
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);//窗口退出事件
        setResizable(false);//设置窗口不可改变大小
        bgp = new BackgroundPanel(bgImage);
        setContentPane(bgp);
        // A null layout means every child below must get explicit bounds through setBounds, or it
        // will not be visible.
        setLayout(null);

        ct = this.getContentPane();

        addJb = new JButton("添加图片");
        startJb = new JButton("开始转换");

        addJb.setBounds(226, 320, 160, 40);
        startJb.setBounds(226, 380, 160, 40);
        // Stays disabled until an image has been read successfully.
        startJb.setEnabled(false);
        jPanel = new JPanel();
        jPanel.setSize(492, 300);
        jScrollPane = new JScrollPane(jPanel);
        jScrollPane.setBounds(10, 40, 492, 270);
        jScrollPane.setWheelScrollingEnabled(true);

        // Shown inside the image strip only until the first click on the add button removes it.
        explaintText = new JTextArea();
        explaintText.setEditable(false);
        explaintText.setSize(400, 200);
        explaintText.append("说明：\n");
        explaintText.append("目前只支持透明度不为0的png图片,即有像素点透明度为0\n");
        explaintText.append("的图片参与转换时，转换就会失败。所以建议使用jpg图片\n");
        explaintText.append("请勿将本程序\n");
        explaintText.append("用于商业用途！\n");

        jPanel.add(explaintText);
        addJb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Takes the explanatory text out of the strip so that only image entries remain,
                // then repaints the strip.
                jPanel.remove(explaintText);
                jPanel.updateUI();
                JFileChooser jfc = new JFileChooser();
                // Folders can be chosen, but the branch below only prints them to the console and
                // adds nothing.
                jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                FileFilter filter = new FileNameExtensionFilter("Jpg&Png", "jpg", "jpeg", "png");
                jfc.setFileFilter(filter);
                if(lastDirec!=null)
                {
                    jfc.setCurrentDirectory(new File(lastDirec));
                }
                // A null file means the dialog was cancelled.
                File file = jfc.showDialog(new JLabel(), "选择图片") == JFileChooser.APPROVE_OPTION ? jfc.getSelectedFile() : null;
                if (file != null) {
                    // 选择文件夹时不添加图片
                    if (file.isDirectory()) {
                        System.out.println("文件夹:" + file.getAbsolutePath());
                        System.out.println(bufferedImages.size());
                    } else if (file.isFile()) {
                        lastDirec  =file.getParent();
                        // readImage returns null when the file cannot be read or decoded; in that
                        // case the failure is logged, an alert is shown, and the list stays
                        // unchanged.
                        BufferedImage image = readImage(file.getAbsolutePath());
                        System.out.println("文件:" + file.getAbsolutePath());
                        if (image == null) {
                            String date = df.format(new Date());
                            recordText.append("无法读取图片:" + file.getName() + "-"+date+"\n");
                            alertJFrame("无法读取该图片");
                            return;
                        }
                        JPanel panel = new JPanel();
                        // The thumbnail is loaded again from the path at full size, separately
                        // from the BufferedImage used for encoding.
                        ImageIcon img = new ImageIcon(file.getAbsolutePath());
                        JLabel jLabel = new JLabel(img);
                        panel.add(jLabel);
                        JButton removeBtn = new JButton(file.getName() + "->移除");
                        // Each add reads a fresh BufferedImage, so adding the same file twice
                        // gives two entries, and each remove button removes only the instance it
                        // captured.
                        bufferedImages.add(image);
                        removeBtn.setSize(20, 20);
                        removeBtn.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                bufferedImages.remove(image);
                                String date = df.format(new Date());
                                recordText.append("移除图片:" + file.getName() + "-"+date+"\n");
                                System.out.println(bufferedImages.size());
                                jPanel.remove(panel);
                                jPanel.updateUI();
                            }
                        });
                        panel.add(removeBtn);
                        jPanel.add(panel);
                        // Validating first makes the horizontal scroll bar's maximum include the
                        // new entry, so the view can then jump to the end of the strip.
                        jScrollPane.validate();
                        sBar = jScrollPane.getHorizontalScrollBar();
                        sBar.setValue(sBar.getMaximum());
                        // Start stays enabled after images are removed; the start listener handles
                        // an empty list itself.
                        startJb.setEnabled(true);
                        String date = df.format(new Date());
                        recordText.append("添加图片:" + file.getName() + "-"+date+"\n");

                        jPanel.revalidate();
                    }
                    System.out.println(jfc.getSelectedFile().getName());
                } else {
                    System.out.println(bufferedImages.size());
                }
            }
        });
        startJb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                isSizeSame = true;
                // Each image is compared only with the next one, and because equality carries
                // along the chain this proves that all sizes match; for example, 100x80, 100x80,
                // 120x80 fails at the second pair. A list of zero or one images makes no
                // comparison at all.
                for (int i = 0; i < bufferedImages.size(); i++) {
                    if (i < bufferedImages.size() - 1) {
                        if (bufferedImages.get(i).getWidth() == bufferedImages.get(i + 1).getWidth() &&
                                bufferedImages.get(i).getHeight() == bufferedImages.get(i + 1).getHeight()) {
                            System.out.println("width1=" + bufferedImages.get(i).getWidth());
                            System.out.println("height1=" + bufferedImages.get(i).getHeight());
                        } else {
                            isSizeSame = false;
                            System.out.println("width2=" + bufferedImages.get(i).getWidth());
                            System.out.println("height2=" + bufferedImages.get(i).getHeight());
                        }
                    }
                }
                // One image is rejected, two or more go on to the size and folder checks, and none
                // triggers the add-images alert.
                if (bufferedImages.size() == 1) {
                    String date = df.format(new Date());
                    recordText.append("只选择了一张图片-"+date+"\n");
                    alertJFrame("请多选几张图片");
                } else if (bufferedImages.size() > 0) {
                    if (isSizeSame) {
                        if (outputPath != null) {
                            // Disabled so that a second run cannot start during encoding;
                            // startTransform or transformFailed enables it again.
                            startJb.setEnabled(false);
                            jProgressBar.setVisible(true);
                            jProgressBar.setValue(0);
                            // Encoding runs off the event thread so that the window keeps
                            // repainting while it works.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    startTransform();
                                }
                            }).start();
                        }else {
                            String date = df.format(new Date());
                            recordText.append("未设置输出目录-"+date+"\n");
                            alertJFrame("请设置gif保存目录");
                        }
                    } else {
                        String date = df.format(new Date());
                        recordText.append("图片尺寸不相等-"+date+"\n");
                        alertJFrame("请添加同样尺寸的图片");
                    }
                } else if (bufferedImages.size() == 0){
                    String date = df.format(new Date());
                    recordText.append("未添加图片-"+date+"\n");
                    alertJFrame("请添加图片");
                }
            }
        });
        outPutJb = new JButton("输出目录");
        outPutJb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // Cancelling leaves any earlier outputPath in place.
                if (jfc.showDialog(new JLabel(), "选择输出文件夹") != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                File file  = jfc.getSelectedFile();
                outputPath = file.getAbsolutePath();
                outPutText.setText("输出目录:" + outputPath);
                String date = df.format(new Date());
                recordText.append("设置输出目录:"+outputPath+"-"+date+"\n");
            }
        });
        outPutJb.setBounds(10, 430, 80, 20);

        outPutText = new JTextArea();
        outPutText.setBounds(100, 430, 402, 20);
        // Activity log, which every listener and the transform steps append timestamped lines to.
        recordText = new JTextArea(20, 50);
        recordText.setEditable(false);
        recordText.setSize(130, 80);
        recordPane = new JScrollPane(recordText);
        recordPane.setBounds(10, 320, 200, 100);
        clearJb = new JButton("清除已选图片");
        clearJb.setBounds(402, 320, 100, 20);
        clearJb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clearing does not disable start or bring back the explanatory text.
                bufferedImages.clear();
                String date = df.format(new Date());
                recordText.append("移除所有图片:-"+date+"\n");
                System.out.println(bufferedImages.size());
                jPanel.removeAll();
                jPanel.updateUI();
            }
        });

        meLabel = new JLabel("<html>关于作者：<a href='http://author.example'>http://author.example</a></html>");
        meLabel.setBounds(320, 450, 202, 40);
        // A click opens the address through Desktop browse when the platform supports it; an
        // IOException is swallowed silently.
        meLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (Desktop.isDesktopSupported()) {
                    try {
                        URI uri = URI.create("http://author.example");//要访问的路径
                        Desktop dp = Desktop.getDesktop();
                        if (dp.isSupported(Desktop.Action.BROWSE)) {
                            dp.browse(uri);
                        }
                    } catch (IOException e1) {


                    }
                }
            }
        });
        jProgressBar = new JProgressBar(JProgressBar.HORIZONTAL);
        jProgressBar.setBounds(10, 10, 492, 30);
        jProgressBar.setMaximum(100);
        // Hidden until the start listener shows it and resets it to 0 for a conversion.
        jProgressBar.setVisible(false);
        jProgressBar.setStringPainted(true);
        ct.add(meLabel);
        ct.add(clearJb);
        ct.add(recordPane);
        ct.add(outPutJb);
        ct.add(outPutText);
        ct.add(jScrollPane);
        ct.add(addJb);
        ct.add(startJb);
        ct.add(jProgressBar);
        setLocationRelativeTo(null);//将窗口居中显示
        setVisible(true);//设置窗口可视化
    }

    private void startTransform()
    {
        // Using the current time in milliseconds gives each run a new file name instead of
        // overwriting the previous GIF.
        name = System.currentTimeMillis() + ".gif";
        startJb.setText("gif正在制作中...");
        // All frames are converted to arrays before the output file is opened.
        ArrayList<int[][]> rgbList = new ArrayList<>();
        for (BufferedImage image : bufferedImages) {
            rgbList.add(convertImageToArray(image));
        }
        OutputStream outputStream = null;
        try {
            // The folder and the file name are joined with a forward slash.
            outputStream = new FileOutputStream(
                    outputPath+"/"+name);
            // A single default ImageOptions object is used for every frame.
            ImageOptions options = new ImageOptions();
            // The GIF canvas takes the first image's size, which the start check has already
            // matched against every other image.
            GifEncoder encoder = new GifEncoder(outputStream, bufferedImages.get(0).getWidth(),
                    bufferedImages.get(0).getHeight(), 0);
            for (int i = 0; i < rgbList.size(); i++) {
                encoder.addImage(rgbList.get(i), options);
                System.out.println("当前处理第" + (i + 1) + "张图片");
                // Progress is the fraction of frames written so far; with 4 images the bar shows
                // 25, 50, 75 and 100.
                float p = (float) (i + 1) / rgbList.size();
                jProgressBar.setValue((int) (100 * p));
            }
            // Writes the end of the GIF stream; the success message is shown only after this
            // returns.
            encoder.finishEncoding();
            startJb.setText("开始转换");
            String date = df.format(new Date());
            recordText.append("完成转换：" + outputPath +"/"+ name + " " + date + "\n");
            startJb.setEnabled(true);
            alertJFrame("完成转换");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            transformFailed();
        } catch (IOException e) {
            e.printStackTrace();
            transformFailed();
        } finally {
            // Runs after both success and failure, so the file handle is released either way.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Gives the start button back and tells the user that the GIF could not be written.
     */
    private void transformFailed() {
        startJb.setText("开始转换");
        startJb.setEnabled(true);
        String date = df.format(new Date());
        // name was set when startTransform began, so the log reports the file that was being
        // written.
        recordText.append("转换失败：" + outputPath + "/" + name + " " + date + "\n");
        alertJFrame("转换失败");
    }

    /**
     * Content pane that paints its image behind every child component.
     */
    class BackgroundPanel extends JPanel {
        Image im;

        /**
         * 通过构造函数把一个Image对象传进来当背景
         **/
        public BackgroundPanel(Image im) {
            this.im = im;
            this.setOpaque(true);
        }

        /**
         * 重写组件的绘图函数
         **/
        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The image is stretched to the panel's current size, so its aspect ratio is not kept.
            g.drawImage(im, 0, 0, this.getWidth(), this.getHeight(), this); // 在组件上画出这个背景Image
        }
    }

    /**
     * Returns null if the read throws an IOException, and ImageIO.read also yields null when no
     * reader recognises the format.
     */
    public static BufferedImage readImage(String imageFile) {
        File file = new File(imageFile);
        BufferedImage bf = null;
        try {
            bf = ImageIO.read(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bf;
    }
    /**
     * getRGB fills data row by row in default ARGB form with a scan width equal to the image
     * width, and the loop then splits it into [row][column]; for a 3-pixel-wide image, row 1
     * column 2 comes from index 1*3+2 = 5.
     */
    public static int[][] convertImageToArray( BufferedImage bf ) {
        int width = bf.getWidth();
        int height = bf.getHeight();
        int[] data = new int[width * height];
        bf.getRGB(0, 0, width, height, data, 0, width);
        int[][] rgbArray = new int[height][width];
        for(int i=0; i<height; i++)
            for(int j=0; j<width; j++){
                rgbArray[i][j] = data[i*width+j];
            }
        return rgbArray;
    }
    /**
     * Shows a small separate window instead of a modal dialog; DISPOSE_ON_CLOSE and the OK button
     * close only this window, not the application.
     */
    private void alertJFrame(String text) {
        JFrame jFrame = new JFrame("提示！");
        jFrame.setBounds(400, 300, 200, 150);
        jFrame.setLayout(null);
        jFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JPanel jPanel = new JPanel();
        jPanel.setBounds(0, 0, 200, 50);
        JPanel jPanel2 = new JPanel();
        jPanel2.setBounds(0, 60, 200, 30);
        jPanel.add(new JLabel(text));
        JButton jButton = new JButton("确定");
        jButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jFrame.dispose();
            }
        });
        jPanel2.add(jButton);
        jFrame.getContentPane().add(jPanel);
        jFrame.getContentPane().add(jPanel2);
        jFrame.setLocationRelativeTo(null);
        jFrame.setVisible(true);
    }
}
