/*
 * Paints grid cells by kind. On a device whose model string starts with "a", item cells (kind 1)
 * and monster cells (kind 6) draw as health bars. On other devices item cells are drawn as items
 * and monster cells are skipped. drawNpcHpBar takes a maximum HP and a bar width from the entry's
 * id. It then draws a red fill in thousandths of that width with a white outline, placed relative
 * to the map camera.
 */
package unnamed;

import com.action.CellGrid;
import com.action.MapView;
import javax.microedition.lcdui.Graphics;

public final class NpcHpBar extends CellGrid {
    public NpcHpBar(int x, int y, int width, int height, GameCanvas gameCanvas) {
        super(x, y, width, height);
    }

    public final void paintCell(Graphics graphics, int column, int row) {
        byte kind = getCellKind(column, row);
        short value = getCellValue(column, row);
        switch (kind) {
            case 0:
            case 2:
                return;
            case 1:
                if (DrawUtil.deviceModel.substring(0, 1).equals("a")) {
                    drawNpcHpBar(graphics, GameCanvas.itemList, value);
                    return;
                } else {
                    GameCanvas.itemList.drawItem(graphics, value);
                    return;
                }
            case 6:
                if (DrawUtil.deviceModel.substring(0, 1).equals("a")) {
                    drawNpcHpBar(graphics, GameCanvas.monsters, value);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void drawNpcHpBar(Graphics graphics, ItemList itemList, int index) {
        try {
            int barX = 0;
            int hpPermille = 0;
            int barY = 0;
            int maxHp = 0;
            int barWidth = 0;
            boolean hasBar = false;
            // Checks run in order, so on model ap3519 ids 731..733 take the 6000/40 setting rather
            // than their own; ids that match no branch get no bar.
            if (itemList.getId(index) == 730) {
                maxHp = 2000;
                barWidth = 60;
                hasBar = true;
            } else if (DrawUtil.deviceModel.equals("ap3519") && itemList.getId(index) > 700) {
                maxHp = 6000;
                barWidth = 40;
                hasBar = true;
            } else if (itemList.getId(index) == 731) {
                if (DrawUtil.deviceModel.equals("ap2619")) {
                    maxHp = 9000;
                } else {
                    maxHp = 21000;
                }
                barWidth = 40;
                hasBar = true;
            } else if (itemList.getId(index) == 732) {
                maxHp = 12000;
                barWidth = 40;
                hasBar = true;
            } else if (itemList.getId(index) == 733) {
                maxHp = 30000;
                barWidth = 50;
                hasBar = true;
            }
            if (hasBar && !GameCanvas.player.autoPlay) {
                // HP is scaled to thousandths of the maximum, e.g. 1500 of 2000 gives 750, so a
                // 60-pixel bar fills 45 pixels.
                hpPermille = (itemList.getHp(index) * 1000) / maxHp;
                // Screen position is world position minus the camera offset, and the bar sits 10
                // pixels above the entry's bottom edge.
                barX = itemList.getCenterX(index) - MapView.getCameraX();
                barY = (itemList.getY(index) + itemList.getHeight(index)) - MapView.getCameraY();
                if (itemList.getId(index) == 733) {
                    // Id 733 lifts the bar a further 30 pixels.
                    barY -= 30;
                }
                graphics.setClip(0, 0, DrawUtil.screenWidth, DrawUtil.screenHeight);
                graphics.setColor(255, 0, 0);
                // The 4-pixel fill is centred on barX, and the outline is drawn after it so it
                // frames the fill.
                graphics.fillRect(barX - (barWidth / 2), barY - 10, (barWidth * hpPermille) / 1000, 4);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(barX - (barWidth / 2), barY - 10, barWidth, 4);
            }
        } catch (Exception e) {
            System.out.println("draw npc error " + index + "," + e.toString());
        }
    }
}
