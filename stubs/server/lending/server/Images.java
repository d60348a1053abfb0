package lending.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

import lending.server.LendingServer.Reply;
import lending.server.State.Borrow;

/**
 * The project's replacement for the lending service, not the real one: the images the app loads
 * from the hosts beside the API (the captcha, banners, borrow pictures and bank logos), drawn here
 * as small PNGs of one colour with their name on them.
 */
class Images {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    static Reply serve(State state, String host, String path, String address) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String stem = name.replaceAll("\\.\\w+$", "");
        if (host.equals("www.lendapp.example") && path.equals("/captcha")) {
            return png(draw(100, 40, new Color(0xf4f4f4), state.newCaptcha(address), true));
        }
        if (host.equals("file.lendingsite.example")) {
            for (Object banner : state.banners) {
                if (("/files/" + ((java.util.Map<?, ?>) banner).get("url")).equals(path)) {
                    return png(draw(640, 320, color(stem), stem, false));
                }
            }
        }
        if (host.equals("file.lending.example") && path.startsWith("/files/borrow/") && !name.isEmpty()) {
            for (Borrow b : state.borrows) {
                if (("," + b.attachPics + ",").contains("," + name + ",")) {
                    return png(draw(480, 320, color(stem), stem, false));
                }
            }
        }
        if ((host.equals("www.site.example") || host.equals("www.lendingsite.example")) && path.startsWith("/images/banks/")) {
            for (String[] bank : State.BANKS) {
                if (name.equals(bank[1] + ".png")) {
                    return png(draw(96, 96, color(stem), stem, false));
                }
            }
        }
        return LendingServer.json(404, LendingServer.obj("success", false, "msg", "not found"));
    }

    private static Color color(String seed) {
        return Color.getHSBColor((seed.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
    }

    private static BufferedImage draw(int width, int height, Color background, String text, boolean noise) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        Random random = new Random();
        if (noise) {
            g.setStroke(new BasicStroke(1.5f));
            for (int i = 0; i < 6; i++) {
                g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
                g.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height));
            }
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(height * 2 / 3, width * 3 / (2 * Math.max(1, text.length())))));
        int x = (width - g.getFontMetrics().stringWidth(text)) / 2;
        for (char c : text.toCharArray()) {
            g.setColor(noise ? new Color(random.nextInt(120), random.nextInt(120), random.nextInt(160)) : Color.DARK_GRAY);
            int y = (height + g.getFontMetrics().getAscent()) / 2 - 2 + (noise ? random.nextInt(7) - 3 : 0);
            g.drawString(String.valueOf(c), x, y);
            x += g.getFontMetrics().charWidth(c);
        }
        g.dispose();
        return image;
    }

    private static Reply png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }
}
