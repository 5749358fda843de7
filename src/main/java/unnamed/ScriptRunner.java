/*
 * Runs a story script by loading bytecode, strings and data into a ScriptEngine that is handed
 * this runner, then mapping each opcode to a change in game state through runOpcode and each value
 * id to a game value through queryValue. Many opcode handlers take effect over several calls: they
 * return false until their action finishes, so the script must call them again with the same
 * arguments. Progress between those calls is kept in instance fields: dialogState, notified,
 * followTicks, targetIndex, savedX/savedY and waitCount. The marker that followPoint sets up is
 * drawn by paint, and savedX/savedY are shared by moveCameraTo, moveToSaved and
 * stepTowardPosition.
 */
package unnamed;

import com.action.MapView;
import com.sest.ScriptEngine;
import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {

    /**
     * Created in the constructor and set to null by dispose, so no method that reads script
     * parameters or strings may run after dispose.
     */
    public ScriptEngine engine;

    // ====== 执行结果与状态 ======

    // 上一条指令的执行结果（true=完成，false=未完成）
    public static boolean lastResult = true;

    // ====== 对话状态 ======

    // 对话状态（-1=无对话，0=显示中）
    private short dialogState = -1;

    // ====== 镜头系统 ======

    // 跟随目标ID（-1=无）
    private short followTarget = -1;

    // 标记已显示的帧数（tick）
    public byte followTicks = 0;

    // 标记帧（-1=无）
    public byte followMark = -1;

    // 标记的屏幕坐标X
    public short followX;

    // 标记的屏幕坐标Y
    public short followY;

    // ====== NPC移动追踪 ======

    // 当前追踪的NPC列表索引（-1=无）
    private short targetIndex = -1;

    // 镜头移动前保存的位置X
    public short savedX;

    // 镜头移动前保存的位置Y
    public short savedY;

    // ====== 输入控制 ======

    // 按键是否被锁定
    public boolean keyLocked = false;

    // 是否已经发出提示（避免重复弹出提示框）
    public boolean notified = false;

    // ====== 等待系统 ======

    // 等待次数统计（配合wait指令使用）
    private byte waitCount = 0;

    // 构造函数

    /**
     * 初始化流程
     */
    public ScriptRunner() {
        // Any failure while loading is only printed. If the ScriptEngine constructor itself
        // throws, engine stays null; a later load failure leaves it assigned but never started.
        try {

            engine = new ScriptEngine(this, false, 3, 3);
            // 加载剧情字节码
            engine.loadCode("/jiaben.sct");
            // 加载剧情字符串
            engine.loadStrings("/jiaben.str");
            // start is called only after code, strings and data have all loaded, since any
            // exception skips the rest of the block.
            engine.loadData("/jiaben.stn");
            engine.start();
        } catch (Exception ex) {
            System.out.println("UseScript:" + ex.toString());
        }
    }

    public final void dispose() {
        // The engine is released before the reference is dropped, so release still has an object
        // to act on.
        engine.release();
        engine = null;
    }

    /**
     * Maps a value id from the script to live game state, and returns 0 for any id not listed.
     * Example: for id 124 with query parameter 7, it returns column 12 of quest row 7, which is 0
     * after addQuest and 1 or 2 after startQuest.
     */
    public final int queryValue(int id) {

        switch (id) {
            case 125:
                return GameCanvas.npcs.selection;

            case 117:
                return GameCanvas.dialog.valueAt(2);

            case 121:
                return GameCanvas.player.storyStage;

            case 124:
                // The query parameter is used directly as a quest row index, so it must be below
                // the size given to initQuests.
                System.out.println("value=" + engine.queryParam(0));
                return GameCanvas.player.quests[engine.queryParam(0)][12];
        }
        return 0;
    }

    // ====== 指令执行核心 ======
    public final boolean runOpcode(int id) {

        // Runs one opcode. Most cases store the handler's result in lastResult and fall through to
        // the final return. Cases 128, 129, 130, 131 and 132 return true at once without touching
        // lastResult. An unknown opcode returns the previous lastResult unchanged.
        switch (id) {

            case 101://弹出带图标的对话框
                // Parameter 0 is a string-table index, and parameter 1 is narrowed to a byte icon
                // index.
                lastResult = showDialog(engine.getString(engine.param(0)), (byte) engine.param(1));
                break;

            case 104: //镜头移动（保存当前位置+移动到指定位置）
                lastResult = moveCameraTo(engine.param(0), engine.param(1));

                break;
            case 102:
                //参数格式：目标ID(999=玩家),标记帧
                //功能：在目标上方显示标记
                lastResult = followPoint(engine.param(0), engine.param(1));
                break;

            case 103:
                //参数格式：NPC_ID,目标坐标X,目标坐标Y
                //功能：移动NPC到指定坐标
                lastResult = moveNpcToward(engine.param(0), engine.param(1), engine.param(2));

                break;

            case 112:// 开放输入
                lastResult = unlockKeys();
                break;
            case 116:
                //参数格式：游戏名称
                //功能：加载指定的游戏
                lastResult = loadGame(engine.getString(engine.param(0)));
                break;
            case 128:

                //功能：设置玩家动作参数并切换到动作3
                GameCanvas.player.actionArg = (short) engine.param(0);
                // Stores the argument on the player before the action switch, so action 3 can read
                // actionArg when it begins.
                GameCanvas.player.setAction(0, GameCanvas.player.actionIndex(3), 0);
                return true;
            case 127:
                //功能：删除包裹中的指定物品
                //参数格式：物品ID
                lastResult = dropItem(engine.param(0));
                break;
            case 130:
                // 设置NPC位置
                int idx = GameCanvas.itemList.indexOf((short) engine.param(0));

                // The script gives an NPC id, which is turned into a list index before the
                // position is set.
                GameCanvas.itemList.setPosition(idx, engine.param(1), engine.param(2));
                return true;

            case 111:
                //参数格式：无
                //功能：锁定按键
                lastResult = lockKeys();
                break;

            case 106:
                //功能：切换玩家动作状态
                //参数格式：动作状态
                lastResult = ensureMode(engine.param(0));
                break;

            case 126:
                //接受或者拒绝任务

                lastResult = checkReply(engine.param(0));

                break;

            case 113://添加一条任务数据

                // Parameters are not stored in column order: script parameters 9, 10, 11 and 12
                // land in quest columns 14, 9, 15 and 10. For example, engine.param(9) ends up in
                // quests[i][14].
                lastResult = addQuest(engine.param(0), engine.param(1), engine.param(2), engine.param(3), engine.param(4), engine.param(5), engine.param(6),
                        engine.param(7), engine.param(8), engine.param(9),
                        engine.param(10), engine.param(11), engine.param(12), engine.getString(engine.param(13)), engine.param(14));
                break;

            case 114:
                //功能：初始化任务表
                //参数格式：任务数量
                lastResult = initQuests(engine.param(0));
                break;

            case 107:
                //接任务
                //功能：接任务
                //参数格式：任务ID
                lastResult = startQuest(engine.param(0));
                break;

            case 100:
                //玩家移动到指定坐标
                lastResult = moveToward(engine.param(0), engine.param(1));
                break;
            case 115: //删除NPC
                //功能：删除NPC
                //参数格式：NPC_ID
                lastResult = removeNpc(engine.param(0));
                break;

            case 105:
                //功能：镜头返回保存的位置
                //参数格式：无
                lastResult = moveToSaved();
                break;

            case 122:
                lastResult = setStage(engine.param(0));
                break;

            case 120:
                lastResult = spawnEffect(engine.param(0), engine.param(1), engine.param(2), engine.param(3));

                break;

            case 119:
                lastResult = addItem(engine.param(0));

                /*
                 * 功能：向表格2加入一项或增加数量
                 * 参数格式：ID
                 */
                break;

            case 118:
                /*
                 * 功能：等待
                 * 参数格式：等待帧数
                 */
                lastResult = waitTicks(engine.param(0));

                break;

            case 110:
                //功能：改变NPC的方向
                //参数格式：NPC_ID,方向

                lastResult = setNpcDirection(engine.param(0), engine.param(1));

                break;

            case 108:
                //改变NPC的动作状态
                lastResult = updateNpcState(engine.param(0), engine.param(1));

                break;

            case 123:
                //设置玩家计时状态(30)
                GameCanvas.player.setTimedState(true, (byte) 30);
                lastResult = true;
                break;

            case 109: //改变Player的方向
                // 功能：改变Player的方向

                lastResult = setDirection(engine.param(0));

                break;
            case 129:
                //恢复玩家模式
                GameCanvas.player.mode = GameCanvas.player.baseMode;
                return true;
            case 131:
                //玩家移动到指定坐标
                //参数格式：目标坐标X,目标坐标Y
                GameCanvas.player.setPosition(0, engine.param(0), engine.param(1));
                return true;
            case 132:
                //切换画面状态
                GameCanvas.screenState = 0;
                GameCanvas.loading = true;
                MenuScreen.screenState = 1;
                return true;
        }

        return lastResult;
    }

    public final boolean dropItem(int id) {
        // Removes the item from the dialog's grid data and finishes in one call, whether or not
        // the item was there.
        GameCanvas.dialog.removeItem(GameCanvas.dialog.gridData, id);

        return true;
    }

    /**
     * Works over three or more calls. The first call, made while no NPC box is visible, shows the
     * prompt, sets notified and returns false. Calls made while the box is visible return false.
     * The first call after it closes clears notified and returns true. The answer itself is not
     * read here; queryValue id 125 exposes npcs.selection.
     */
    public final boolean checkReply(int num) {

        if (!GameCanvas.npcs.visible) {

            if (!notified) {

                GameCanvas.npcs.show("\u4f60\u63a5\u53d7\u4efb\u52a1\u5417!", (byte) 5, (byte) engine.param(0));

                notified = true;

                return false;
            }

            // Clearing the flag here lets the next accept prompt be shown again.
            notified = false;

            return true;
        } else {

            return false;
        }

    }

    public final boolean setStage(int stage) {

        // Narrowed to short. queryValue id 121 reads this value back.
        GameCanvas.player.storyStage = (short) stage;

        return true;
    }

    public final boolean spawnEffect(int id, int frame, int x, int y) {

        // Only the id, frame and position come from the script; the remaining spawn arguments are
        // fixed, including an empty name and a final value of 80.
        GameCanvas.effects.spawn(x, y, (short) id,
                (byte) frame, (byte) 0,
                false, "", (byte) 0, (byte) 80);

        return true;
    }

    /**
     * Adds one of an item to grid row 2. The script id is first mapped through DataTable.lookup to
     * a key, and findSlot picks the slot. An occupied slot gets its count (extra byte 0) raised by
     * one and refreshed. An empty slot gets fresh data. If findSlot returns -1, nothing changes,
     * yet the call still reports success.
     */
    public final boolean addItem(int id) {

        short key = DataTable.lookup(0, (short) id, 0);

        int slot;
        if ((slot = GameCanvas.dialog.findSlot(GameCanvas.dialog.gridData, 2, key, 1)) > -1) {
            // 该格已有数据
            if (GameCanvas.dialog.gridData.getSelectDataAt(2, slot) != -1) {
                // 增加数量
                GameCanvas.dialog.gridData.setExtra(slot, 0,
                        (byte) (GameCanvas.dialog.gridData.getExtra(slot, 0) + 1));
                GameCanvas.dialog.refreshItem(GameCanvas.dialog.gridData, key, GameCanvas.dialog.gridData.getExtra(slot, 0), false);
            } else {
                // The array is sized to the grid's extra length. For ids under 200 it is replaced
                // by buildData's result. For other ids it stays zero apart from byte 0, which is
                // set to 1. For example, id 250 stores count 1, while id 150 uses buildData.
                byte[] data = new byte[GameCanvas.dialog.gridData.extraLength];
                if (id < 200) {

                    data = GameCanvas.dialog.buildData(
                            key, false);
                } else {
                    data[0] = 1;
                }
                GameCanvas.dialog.gridData.setSelectData(2, slot,
                        key, (short) slot, data);
            }
        }

        return true;

    }

    /**
     * Counts calls, not time. Example: ticks 3 returns false, false, true, then the counter resets.
     * waitCount is a byte, so ticks above 127 never completes, and ticks ≤ 1 completes on the first
     * call.
     */
    public final boolean waitTicks(int ticks) {

        waitCount++;

        if (waitCount < ticks) {

            return false;
        } else {

            waitCount = 0;

            return true;
        }
    }

    /**
     * 在目标上方显示标记，持续20帧
     * @param id 目标ID（999=玩家）
     * @param markFrame 标记帧
     */
    public final boolean followPoint(int id, int markFrame) {

        // 锁定镜头目标
        if (followTarget == -1 && followTicks == 0) {
            // The first call (followTicks 0) captures the marker frame and the screen position and
            // returns false. Calls 2 to 20 only count up. Call 21 pushes followTicks to 21, resets
            // the state and returns true. followTarget is only ever assigned -1 in this class, so
            // followTicks decides which branch runs.
            followMark = (byte) markFrame;
            followTicks = 1;

            // Id 999 selects the player; any other id is looked up in itemList. The position is
            // captured once and does not follow later movement.
            if (id == 999) {
                // 跟随主角
                followX = (short) (GameCanvas.player.getX(0) - MapView.getCameraX());
                // World position minus camera gives screen coordinates, placed 20 above the bottom
                // edge. Example: y 100, height 40, camera y 60 gives followY 60.
                followY = (short) (GameCanvas.player.getY(0)
                        + GameCanvas.player.getHeight(0) - MapView.getCameraY() - 20);
            } else {
                int idx = GameCanvas.itemList.indexOf((short) id);
                followX = (short) (GameCanvas.itemList.getX(idx) - MapView.getCameraX());
                followY = (short) (GameCanvas.itemList.getY(idx)
                        + GameCanvas.itemList.getHeight(idx) - MapView.getCameraY() - 20);
            }

            return false;
        } else // 执行跟随完毕
        {
            followTicks++;
            if (followTicks <= 20) {
                return false;

            } else {
                // Setting followMark back to -1 stops paint from drawing, and followTicks 0 lets
                // the next follow instruction capture a new position.
                followTarget = -1;
                followTicks = 0;
                followMark = -1;

                return true;
            }
        }

    }

    /**
     * Draws nothing unless followPoint is running. During ticks 1 to 3 it draws frame 10 of the
     * marker image, and after that the frame the script chose, at followX offset by -10 with a
     * cell width of 20.
     */
    public final void paint(Graphics g) {

        if (followMark == -1) {
            return;
        }
        if (followTicks <= 3) {
            DrawUtil.drawFrame(g, GameCanvas.player.markImage, followX - 10, followY, 20,
                    GameCanvas.player.markImage.getHeight(), 10, 1);

        } else {
            DrawUtil.drawFrame(g, GameCanvas.player.markImage, followX - 10, followY, 20, GameCanvas.player.markImage.getHeight(),
                    followMark, 1);

        }
    }

    /**
     * Moves the player one axis at a time, finishing the horizontal axis before the vertical one,
     * with a tolerance of 4 pixels per axis. Moving right faces direction 3, left 2, down (larger
     * y) 1 and up 0, and uses action 1. Example: x 100 toward 110 is 10 off, so the player faces 3
     * and the call returns false; toward 103 it is within tolerance and the vertical axis is
     * checked instead.
     */
    public final boolean moveToward(int x, int y) {

        short playerX = (short) GameCanvas.player.getX(0);
        short playerY = (short) GameCanvas.player.getY(0);

        // 左右判断
        if (playerX - x < -4 || playerX - x > 4) {

            if (playerX < x && GameCanvas.player.direction != 3) {
                GameCanvas.player.setDirection((byte) 3);

                GameCanvas.player.setAction(0,
                        GameCanvas.player.actionIndex(1), 0);

            } else if (playerX > x && GameCanvas.player.direction != 2) {

                GameCanvas.player.setDirection((byte) 2);

                GameCanvas.player.setAction(0,
                        GameCanvas.player.actionIndex(1), 0);

            }

            // Even when the facing is already right, this makes sure action 1 is running, for
            // example after the script changed the action between calls.
            if (GameCanvas.player.getAction() != 1) {

                GameCanvas.player.setAction(0,
                        GameCanvas.player.actionIndex(1), 0);

            }

            return false;

        }
        // 上下判断
        else if (playerY - y < -4 || playerY - y > 4) {

            if (playerY < y && GameCanvas.player.direction != 1) {
                GameCanvas.player.setDirection((byte) 1);

                GameCanvas.player.setAction(0,
                        GameCanvas.player.actionIndex(1), 0);

            } else if (playerY > y && GameCanvas.player.direction != 0) {
                GameCanvas.player.setDirection((byte) 0);

                GameCanvas.player.setAction(0,
                        GameCanvas.player.actionIndex(1), 0);

            }

            if (GameCanvas.player.getAction() != 1) {

                GameCanvas.player.setAction(0,
                        GameCanvas.player.actionIndex(1), 0);

            }

            return false;

        } else {

            // On arrival the player is switched to Player.walkMode if not already in it, and only
            // then does the call return true.
            if (GameCanvas.player.getAction() != Player.walkMode) {

                GameCanvas.player.setAction(0,
                        GameCanvas.player.actionIndex(Player.walkMode), 0);

            }

            return true;
        }

    }

    /**
     * 移动NPC
     * 功能：移动NPC
     * 参数格式：NPC_ID,目标坐标X,目标坐标Y
     */
    public final boolean moveNpcToward(int npcId, int x, int y) {
        // The NPC's list index is found once and cached in targetIndex until it arrives. Only one
        // NPC move can be in progress at a time, because a different npcId given meanwhile would
        // reuse the cached index.
        if (targetIndex == -1) {
            for (int i = 0; i < GameCanvas.itemList.size(); i++) {
                if (GameCanvas.itemList.getId(i) == npcId) {
                    targetIndex = (short) i;
                    break;
                }
            }
        }
        if (targetIndex == -1) {

            // An id with no match counts as finished, so the script does not stall.
            return true;
        }
        short npcX = (short) GameCanvas.itemList.getX(targetIndex);
        short npcY = (short) GameCanvas.itemList.getY(targetIndex);

        // 左右判断
        if (npcX - x < -4 || npcX - x > 4) {

            if (npcX < x && GameCanvas.itemList.getDirection(targetIndex) != 3) {
                GameCanvas.itemList.setDirection(targetIndex, (short) 3);

                GameCanvas.itemList.setAction(targetIndex, GameCanvas.itemList.actionIndex(targetIndex, 1), 0);

            } else if (npcX > x && GameCanvas.itemList.getDirection(targetIndex) != 2) {

                GameCanvas.itemList.setDirection(targetIndex, (short) 2);

                GameCanvas.itemList.setAction(targetIndex, GameCanvas.itemList.actionIndex(targetIndex, 1), 0);

            }

            if (GameCanvas.itemList.getAction(targetIndex) != 1) {

                GameCanvas.itemList.setAction(targetIndex, GameCanvas.itemList.actionIndex(targetIndex, 1), 0);

            }

            return false;

        }
        // 上下判断
        else if (npcY - y < -4 || npcY - y > 4) {

            if (npcY < y && GameCanvas.itemList.getDirection(targetIndex) != 1) {
                GameCanvas.itemList.setDirection(targetIndex, (short) 1);

                GameCanvas.itemList.setAction(targetIndex, GameCanvas.itemList.actionIndex(targetIndex, 1), 0);

            } else if (npcY > y && GameCanvas.itemList.getDirection(targetIndex) != 0) {
                GameCanvas.itemList.setDirection(targetIndex, (short) 0);

                GameCanvas.itemList.setAction(targetIndex, GameCanvas.itemList.actionIndex(targetIndex, 1), 0);

            }

            if (GameCanvas.itemList.getAction(targetIndex) != 1) {

                GameCanvas.itemList.setAction(targetIndex, GameCanvas.itemList.actionIndex(targetIndex, 1), 0);

            }

            return false;

        } else {
            // On arrival the NPC is set to action 0 and the cache is cleared for the next move.
            if (GameCanvas.itemList.getAction(targetIndex) != 0) {
                GameCanvas.itemList.setAction(targetIndex, GameCanvas.itemList.actionIndex(targetIndex, 0), 0);
            }
            targetIndex = -1;
            return true;
        }
    }

    public final boolean showDialog(String caption, byte icon) {

        // Follows the same pattern as checkReply. The first call opens the box and sets
        // dialogState to 0. Calls made while the box is visible return false. The first call after
        // it closes resets dialogState and returns true. dialogState stops the box from being
        // reopened while this dialog is still in progress.
        if (!GameCanvas.npcs.visible && dialogState == -1) {
            GameCanvas.npcs.show(caption, (byte) 0, (byte) -1);

            dialogState = 0;

            // The icon is set after show, so whatever show does to iconIndex is overridden by the
            // script's value.
            GameCanvas.npcs.iconIndex = icon;

            return false;
        } else {
            if (GameCanvas.npcs.visible) {// 对话还没说完

                return false;
            } else {// 对话说完了

                dialogState = -1;

                return true;
            }
        }
    }

    // 保存当前镜头位置，然后移动到指定点

    public final boolean moveCameraTo(int x, int y) {
        // (0, 0) means nothing is saved, so repeated calls during one move keep the first saved
        // position. A camera that really sits at (0, 0) is not saved.
        if (savedX == 0 && savedY == 0) {
            savedX = (short) MapView.getCameraX();
            savedY = (short) MapView.getCameraY();
        }


        return stepTowardPosition(x, y);
    }


    public final boolean moveToSaved() {
        return stepTowardPosition(savedX, savedY);
    }

    /**
     * Moves the camera at most 8 pixels per call, X first and Y only once X matches. The scroll is
     * reset to 0 on each call, and it relies on MapView applying the scroll before the next call.
     * Example: camera x 100 toward 120 scrolls 8; at 116 neither bound holds, so it scrolls the
     * remaining 4.
     */
    public final boolean stepTowardPosition(int x, int y) {

        MapView.setScrollX(0);
        MapView.setScrollY(0);

        if (MapView.getCameraX() != x) {
            if ((MapView.getCameraX() + 8) < x) {
                MapView.setScrollX(8);
            } else if ((MapView.getCameraX() - 8) > x) {
                MapView.setScrollX(-8);
            } else {
                MapView.setScrollX(x - MapView.getCameraX());
            }

            return false;
        }


        if (MapView.getCameraY() != y) {

            if ((MapView.getCameraY() + 8) < y) {
                MapView.setScrollY(8);
            } else if ((MapView.getCameraY() - 8) > y) {
                MapView.setScrollY(-8);
            } else {
                MapView.setScrollY(y - MapView.getCameraY());
            }

            return false;
        } else {

            // Reaching the saved position, normally through moveToSaved, clears it so the next
            // moveCameraTo saves afresh.
            if (savedX == x && savedY == y) {
                savedX = 0;
                savedY = 0;

            }

            return true;
        }

    }

    /**
     * 切换玩家动作状态（仅在行走或移动状态下切换）
     * @param state 状态
     */
    public final boolean ensureMode(int state) {

        // Succeeds at once if the player already has the state. Otherwise it switches only from
        // Player.walkMode or action 1, and returns false in any other action so the script retries
        // until the player is back in one of those.
        if (GameCanvas.player.getAction() != state) {

            if (GameCanvas.player.getAction() == Player.walkMode
                    || GameCanvas.player.getAction() == 1) {

                GameCanvas.player.setAction(0,
                        GameCanvas.player.actionIndex(state), 0);

            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * 添加一条任务数据，写入第一个空行
     */
    public final boolean addQuest(int col0, int col1, int col2, int col3, int col4, int col5, int col6, int col7, int col8,
            int col14, int col9, int col15, int col10, String name, int col13) {
        // A row is free when column 0 is -1, as set by initQuests. Columns 4 and 5 are stored as
        // DataTable keys, and columns 11 and 12 start at 0, meaning not yet taken.
        for (int i = 0; i < GameCanvas.player.quests.length; i++) {
            if (GameCanvas.player.quests[i][0] == -1) {
                GameCanvas.player.quests[i][0] = (short) col0;
                GameCanvas.player.quests[i][1] = (short) col1;
                GameCanvas.player.quests[i][2] = (short) col2;
                GameCanvas.player.quests[i][3] = (short) col3;
                GameCanvas.player.quests[i][4] = DataTable.lookup(0, (short) col4, 0);
                GameCanvas.player.quests[i][5] = DataTable.lookup(0, (short) col5, 0);
                GameCanvas.player.quests[i][6] = (short) col6;
                GameCanvas.player.quests[i][7] = (short) col7;
                GameCanvas.player.quests[i][8] = (short) col8;
                GameCanvas.player.quests[i][14] = (short) col14;
                GameCanvas.player.quests[i][9] = (short) col9;
                GameCanvas.player.quests[i][15] = (short) col15;
                GameCanvas.player.quests[i][10] = (short) col10;
                GameCanvas.player.quests[i][11] = 0;
                GameCanvas.player.quests[i][12] = 0;
                GameCanvas.player.quests[i][13] = (short) col13;
                GameCanvas.player.questNames[i] = name;
                break;
            }
        }
        // questCount is incremented even when no free row was found.
        GameCanvas.player.questCount++;
        return true;
    }

    /**
     * 初始化任务表，所有行标记为空(-1)
     */
    public final boolean initQuests(int count) {
        // Replaces the whole table, so all quests stored earlier are dropped. Each row has 16
        // columns.
        GameCanvas.player.quests = new short[count][16];
        GameCanvas.player.questNames = new String[count];
        for (int i = 0; i < count; i++) {
            GameCanvas.player.quests[i][0] = -1;
        }
        System.out.println("Max=" + count);
        return true;
    }

    /**
     * 接任务
     * @param id
     * 功能：接任务
     * 参数格式：任务ID
     */
    public final boolean startQuest(int id) {

        // 获取任务指定大类型
        if (GameCanvas.player.quests[id][1] == 0) {// 主线

            // A main quest (column 1 equal to 0) always takes slot 0 of grid row 4, replacing any
            // main quest already there.
            GameCanvas.dialog.gridData.setSelectData(4, 0,
                    (short) id, (short) -1, null);
            // 把这主线任务ID放入临时表第0格
            if (GameCanvas.player.quests[id][7] == 1) {
                // Column 7 decides the status stored in column 12: 2 when it is 1, otherwise 1.
                GameCanvas.player.quests[id][12] = 2;
            } else {
                GameCanvas.player.quests[id][12] = 1;
            }

            // 类型2且目标ID小于500时，刷新表格中对应项
            if (GameCanvas.player.quests[id][7] == 2 && DataTable.read(GameCanvas.player.quests[id][5], 0) < 500) {
                // For a column-7 type 2 quest whose key read from column 5 is below 500, every
                // row-2 item with the matching key is refreshed with its current count and the
                // final flag set to true.
                for (int i = 0; i < GameCanvas.dialog.gridData.gridWidth; i++) {
                    if (GameCanvas.dialog.gridData.getSelectDataAt(2, i) != -1) {
                        short key = DataTable.read(
                                GameCanvas.dialog.gridData.getSelectDataAt(2, i), 0);
                        if (DataTable.read(GameCanvas.player.quests[id][5], 0) == key) {
                            byte count = GameCanvas.dialog.gridData.getExtra(i, 0);
                            GameCanvas.dialog.refreshItem(
                                    GameCanvas.dialog.gridData,
                                    GameCanvas.dialog.gridData.getSelectDataAt(2, i), count,
                                    true);

                        }
                    }
                }
            }

            GameCanvas.hintBox.show((byte) 50, "\u63a5\u5230\u4e3b\u7ebf\u4efb\u52a1", "", "");

            // Only the first matching case advances the dialog, using fixed rows 5, 18 and 31, so
            // the quest table must hold at least 32 rows. The progress checks keep each step from
            // repeating once progress has passed it.
            if (GameCanvas.player.quests[5][12] == 1 && GameCanvas.dialog.progress < 1) {
                GameCanvas.dialog.advance(7);
            } else if (GameCanvas.player.quests[18][12] == 1 && GameCanvas.dialog.progress < 2) {
                GameCanvas.dialog.advance(9);
            } else if (GameCanvas.player.quests[31][12] == 1 && GameCanvas.dialog.progress < 3) {
                GameCanvas.dialog.advance(10);
            }

            return true;
        } else {// 支线

            // Side quests use slots 1 to slotCount - 1 of row 4 and take the first empty one.
            for (int i = 1; i < GameCanvas.dialog.slotCount; i++) {
                // 查找空行
                if (GameCanvas.dialog.gridData.getSelectDataAt(4, i) == -1) {
                    GameCanvas.dialog.gridData.setSelectData(4, i,
                            (short) id, (short) -1, null);
                    if (GameCanvas.player.quests[id][7] == 1) {

                        GameCanvas.player.quests[id][12] = 2;

                    } else {
                        GameCanvas.player.quests[id][12] = 1;
                    }

                    GameCanvas.hintBox.show((byte) 50, "\u63a5\u5230\u652f\u7ebf\u4efb\u52a1", "", "");
                    // 类型2且目标ID小于500时，刷新表格中对应项
                    if (GameCanvas.player.quests[id][7] == 2 && DataTable.read(GameCanvas.player.quests[id][5], 0) < 500) {
                        for (int j = 0; j < GameCanvas.dialog.gridData.gridWidth; j++) {
                            if (GameCanvas.dialog.gridData.getSelectDataAt(2, j) != -1) {
                                short key = DataTable.read(
                                        GameCanvas.dialog.gridData.getSelectDataAt(2, j), 0);
                                if (DataTable.read(GameCanvas.player.quests[id][5], 0) == key) {
                                    byte count = GameCanvas.dialog.gridData.getExtra(j, 0);
                                    GameCanvas.dialog.refreshItem(GameCanvas.dialog.gridData,
                                            GameCanvas.dialog.gridData.getSelectDataAt(2, j), count, true);

                                }
                            }
                        }
                    }

                    return true;
                }
            }

            // 任务已接满

            GameCanvas.hintBox.type = 7;
        }
        return true;
    }

    /**
     * 改变NPC的动作状态
     * 参数格式：NPC_ID，动作状态
     */
    public final boolean updateNpcState(int npcId, int state) {
        // Only the first NPC with the id changes; an unknown id does nothing and still succeeds.
        for (int i = 0; i < GameCanvas.itemList.size(); i++) {
            if (npcId == GameCanvas.itemList.getId(i)) {

                GameCanvas.itemList.setAction(i,
                        GameCanvas.itemList.actionIndex(i, state), 0);

                break;
            }
        }

        return true;
    }

    /**
     * 改变Player的方向
     * 功能：改变Player的方向
     */
    public final boolean setDirection(int direction) {

        GameCanvas.player.setDirection((byte) direction);

        return true;
    }

    public final boolean setNpcDirection(int id, int direction) {

        for (int i = 0; i < GameCanvas.itemList.size(); i++) {
            if (id == GameCanvas.itemList.getId(i)) {

                // The current action is re-applied through actionIndex after the facing changes,
                // so it restarts with the new direction.
                GameCanvas.itemList.setDirection(i, (short) direction);

                GameCanvas.itemList.setAction(i,
                        GameCanvas.itemList.actionIndex(i,
                        GameCanvas.itemList.getAction(i)), 0);

                break;
            }
        }
        return true;
    }

    public final boolean lockKeys() {
        // Only sets the flag; nothing in this class reads it to block input.
        keyLocked = true;

        System.out.println("isNotKey======================" + keyLocked);

        return true;
    }

    /**
     * 解除按键锁定
     * 参数格式：无
     */
    public final boolean unlockKeys() {
        keyLocked = false;
        System.out.println("isNotKey======================" + keyLocked);
        return true;
    }

    public final boolean removeNpc(int npcId) {
        for (int i = 0; i < GameCanvas.itemList.size(); i++) {
            if (npcId == GameCanvas.itemList.getId(i)) {
                // Id 733 also spawns monster 601 at its position before it is hidden.
                if (GameCanvas.itemList.getId(i) == 733)
                {
                    GameCanvas.monsters.spawn(
                            GameCanvas.itemList.getX(i),
                            GameCanvas.itemList.getY(i), (short) 601,
                            (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0);
                }
                // The NPC is hidden rather than removed, so list indices held elsewhere, such as
                // targetIndex, stay valid.
                GameCanvas.itemList.setHidden(i, true);

                break;
            }
        }

        return true;
    }

    /**
     * 加载指定的游戏
     * 参数格式：游戏名称
     */
    public final boolean loadGame(String mapName) {
        // Nothing is loaded here: the name and the pending flag are left for the player and
        // drawing code to act on.
        DrawUtil.loadName = mapName;
        System.out.println("loadGame=" + mapName);
        GameCanvas.player.loadPending = true;

        return true;
    }
}
