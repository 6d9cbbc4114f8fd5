package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import pip.iTimesMIDlet;

public final class MainCanvas extends FullCanvas {
    private int stage = 1;

    protected final void keyPressed(int keyCode) {
        if (keyCode == -6) {
            if (this.stage == 0) {
                Dice.display.setCurrent(Dice.instance);
            } else {
                try {
                    // Line 0 of the text is the address opened before exiting; the short sleep
                    // gives the platform request time to start. The game exits even when the
                    // request fails.
                    String[] lines = Dice.wrapLines(Config.customText == null ? "http://wap.portal.example/\n更多精彩游戏\n请进入\nwap.portal.example" : Config.customText, 1000, Config.font);
                    iTimesMIDlet.instance.platformRequest(lines[0]);
                    Thread.sleep(500L);
                    Config.resetGame();
                    iTimesMIDlet.instance.exitGame();
                } catch (Exception ex) {
                ex.printStackTrace();
                Config.resetGame();
                iTimesMIDlet.instance.exitGame();
                }
            }
        } else if (keyCode == -7) {
            if (this.stage == 0) {
                this.stage = 1;
                this.repaint();
            } else {
                Config.resetGame();
                iTimesMIDlet.instance.exitGame();
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.setFont(Config.font);
        g.fillRect(0, 0, Dice.screenWidth, Dice.screenHeight);
        g.setColor(16777215);
        int height = Config.font.getHeight();
        if (this.stage == 0) {
            g.drawString("Признавая, что уход из", Dice.screenWidth / 2, Dice.screenHeight / 2 - 20, 17);
            // Anchors 20 and 24 put the soft-key labels at the top-left and top-right of the
            // bottom line, in the screen corners.
            g.drawString("Нет", 0, Dice.screenHeight - height, 20);
            g.drawString("Да", Dice.screenWidth, Dice.screenHeight - height, 24);
        } else {
            String[] lines = Dice.wrapLines(Config.customText == null ? "http://wap.portal.example/\n更多精彩游戏\n请进入\nwap.portal.example" : Config.customText, 1000, Config.font);
            g.drawString(lines[1], Dice.screenWidth / 2, Dice.screenHeight / 2 - 20 - height - 2, 17);
            g.drawString(lines[2], Dice.screenWidth / 2, Dice.screenHeight / 2 - 20, 17);
            g.drawString(lines[3], Dice.screenWidth / 2, Dice.screenHeight / 2 - 20 + height + 2, 17);

            g.drawString("Подтверждение", 0, Dice.screenHeight - Config.font.getHeight(), 20);
            g.drawString("Выйти", Dice.screenWidth, Dice.screenHeight - Config.font.getHeight(), 24);
        }
    }
}
