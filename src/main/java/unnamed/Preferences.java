package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public class Preferences {
    static int state;
    static Vector lines;
    Vector entries = new Vector();
    static String scriptName;
    int lineIndex;
    static String[] varNames;
    static int varCount;
    static int[] varValues;
    boolean pendingRestore;
    String text = null;
    String buffer = "";
    GameScreen game;
    static int lineCount = 1;
    static int currentLine = 0;
    public static boolean waiting;

    public Preferences(GameScreen game) {
        this.game = game;
        loadTable();
    }

    void loadTable() {
        DataInputStream stream = null;
        l1: {
            try {
                try {
                    stream = new DataInputStream(getClass().getResourceAsStream("/script.tbd"));
                    varCount = stream.readInt();
                    varNames = new String[varCount];
                    varValues = new int[varCount];
                    for (int i = 0; i < varCount; i++ ) {
                        varNames[i] = stream.readUTF();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    break l1;
                }
            }
            catch (Throwable e) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }
                throw e;
            }
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            if (stream != null) {
                stream.close();
            }
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    void run() {
        lines = new Vector(150);
        for (int i = 0; i < varValues.length; i++ )
            varValues[i] = 0;
        state = 3;
        while (state != 5)
            this.step();
    }

    boolean loadScript(String scriptName) {
        System.out.println(new StringBuffer().append("asdfa ").append(scriptName).toString());
        state = 4;
        lineIndex = 0;
        if (scriptName == null) {
            state = 5;
            return false;
        }
        if (scriptName.trim().length() <= 0) {
            state = 5;
            return false;
        }
        this.scriptName = scriptName;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/script").append(scriptName).toString()));
        lines.removeAllElements();
        try {
            while (true) {
                String line = stream.readUTF();
                lines.addElement(line);
            }
        }
        catch(EOFException e) {
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        lineCount = lines.size();
        currentLine = 0;
        GameScreen.clearPending();
        try {
            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        state = 3;
        return true;
    }

    final void step() {
        if (state == 3) {
            if (lineIndex < lines.size()) {
                this.executeLine((String) lines.elementAt(lineIndex));
                lineIndex++ ;
                currentLine = lineIndex;
            }
            else {
                state = 5;
                if (game.battlePending)
                    game.battleField.start(0);
                lines.removeAllElements();
                GraphicsUtil.printFreeMemory();
            }
        }
    }

    final void executeLine(String line) {
        if (line.charAt(line.length() - 1) == ':')
            return;
        System.out.println(new StringBuffer().append("ST：").append((int) line.charAt(0)).append("[").append(line.substring(1)).append("]").toString());
        switch (line.charAt(0)) {
            case 11: {
                String actor = this.getArg(line, 1);
                int slot = this.getIntArg(line, 2);
                int direction = this.parseDirection(this.getArg(line, 3).toLowerCase());
                String script = this.getArg(line, 4);
                int behavior = this.getIntArg(line, 5);
                int posX = this.getIntArg(line, 6);
                int posY = this.getIntArg(line, 7);
                boolean flag = this.getBoolArg(line, 8);
                this.addActor(actor, slot, direction, script, behavior, posX, posY, flag);
                break;
            }
            case 0: {
                int target = this.getIntArg(line, 2);
                if (!this.evalLogic(this.getArg(line, 1))) {
                    for (int index = lineIndex; index < lines.size(); index++ ) {
                        String end = (String) lines.elementAt(index);
                        if ((target != 0 || end.compareTo(String.valueOf('\u0001')) != 0) && (target <= 0 || end.compareTo(new StringBuffer().append(String.valueOf('\u0001')).append(target).toString()) != 0))
                            lineIndex++ ;
                        else
                            break;
                    }
                }
                break;
            }
            case 2:
                lineIndex = lines.size();
                break;
            case 3: {
                String[] ops = {"+", "-", "*", "/", "%"};
                String expr = line.substring(1, line.length()).trim();
                int varIdx = this.indexOfVar(this.splitArg(expr, 1, "="));
                int eqIdx = expr.indexOf('=');
                int opPos = 0;
                int opType = -1;
                for (int k = 0; k < ops.length; k++ ) {
                    opPos = expr.indexOf(ops[k]);
                    if (opPos >= 0) {
                        opType = k;
                        break;
                    }
                }
                if (opType >= 0) {
                    String left = expr.substring(eqIdx + 1, opPos).trim();
                    String right = expr.substring(opPos + 1, expr.length()).trim();
                    int leftVal = getVar(left);
                    if (leftVal == 0)
                        leftVal = this.parseInt(left);
                    int rightVal = getVar(right);
                    if (rightVal == 0)
                        rightVal = this.parseInt(right);
                    int result = 0;
                    switch (opType) {
                        case 0:
                            result = leftVal + rightVal;
                            break;
                        case 1:
                            result = leftVal - rightVal;
                            break;
                        case 2:
                            result = leftVal * rightVal;
                            break;
                        case 3:
                            if (rightVal != 0)
                                result = leftVal / rightVal;
                            else
                                System.out.println("cmd error!");
                            break;
                        case 4:
                            if (rightVal != 0)
                                result = leftVal % rightVal;
                            else
                                System.out.println("cmd error!");
                            break;
                    }
                    this.setVar(varNames[varIdx], result);
                }
                else {
                    String rhs = expr.substring(eqIdx + 1, expr.length()).trim();
                    if (this.indexOfVar(rhs) >= 0)
                        this.setVar(varNames[varIdx], this.getVar(rhs));
                    else
                        this.setVar(varNames[varIdx], this.parseInt(rhs));
                }
                break;
            }
            case 4: {
                String[] actorNames = new String[10];
                String[] directions = new String[10];
                int[] steps = new int[10];
                boolean[] stayFacing = new boolean[10];
                int longest = 0;
                for (int k = 0; k < 10; k++ ) {
                    actorNames[k] = this.getArg(line, k * 4 + 1);
                    directions[k] = this.getArg(line, k * 4 + 2);
                    steps[k] = this.getIntArg(line, k * 4 + 3);
                    stayFacing[k] = this.getBoolArg(line, k * 4 + 4);
                    if (actorNames[k] != null) {
                        if (steps[k] > longest)
                            longest = steps[k];
                        Sprite sprite = this.findActor(actorNames[k]);
                        int direction = this.parseDirection(directions[k].toLowerCase());
                        this.setSprite(sprite, direction, steps[k], stayFacing[k]);
                    }
                    else {
                        break;
                    }
                }
                for (int k = 0; k < 10; k++ ) {
                    if (steps[k] == longest) {
                        game.moverName = actorNames[k];
                        return;
                    }
                }
                break;
            }
            case 5:
                this.loadScript(this.getArg(line, 1));
                lineIndex = -1;
                break;
            case 6:
                this.showMessage(this.getArg(line, 1));
                break;
            case 7:
                this.restoreState();
                break;
            case 8: {
                String mapName = this.getArg(line, 1);
                game.enterMap(mapName);
                break;
            }
            case 9:
                this.movePlayer(this.getIntArg(line, 1), this.getIntArg(line, 2), this.getArg(line, 3).toLowerCase(), this.getIntArg(line, 4), this.getIntArg(line, 5));
                game.ownerName = null;
                break;
            case 10:
                GameScreen.player.setDirection(this.parseDirection(this.getArg(line, 1).toLowerCase()));
                break;
            case 12:
                removeActor(this.getArg(line, 1));
                break;
            case 13: {
                String[] actors = new String[10];
                String[] directions = new String[10];
                for (int k = 0; k < 10; k++ ) {
                    actors[k] = this.getArg(line, k * 2 + 1);
                    directions[k] = this.getArg(line, k * 2 + 2);
                    if (actors[k] != null) {
                        Sprite sprite = this.findActor(actors[k]);
                        int direction = this.parseDirection(directions[k].toLowerCase());
                        sprite.setDirection(direction);
                    }
                    else {
                        break;
                    }
                }
                break;
            }
            case 14:
                game.moverName = GameScreen.player.name;
                this.setSprite(GameScreen.player, this.parseDirection(this.getArg(line, 1).toLowerCase()), this.getIntArg(line, 2), this.getBoolArg(line, 3));
                GameScreen.isSoundPlaying = this.getBoolArg(line, 4);
                break;
            case 15: {
                String name = this.getArg(line, 1);
                game.moverName = name;
                Sprite sprite = this.findActor(name);
                int direction = this.parseDirection(this.getArg(line, 2).toLowerCase());
                this.setSprite(sprite, direction, this.getIntArg(line, 3), this.getBoolArg(line, 4));
                break;
            }
            case 16: {
                game.battleField.battleOver = false;
                int mode = this.getIntArg(line, 1);
                game.battleField.rewardItem = this.getIntArg(line, 2);
                game.battleField.tipText = this.getArg(line, 3);
                game.battleField.noteText = this.getArg(line, 4);
                game.battleField.backgroundName = this.getArg(line, 5);
                game.battleField.enemyCount = this.getIntArg(line, 6);
                game.battleField.goldBoost = this.getIntArg(line, 7);
                game.battleField.fixedExp = this.getIntArg(line, 8);
                game.battleField.endHits = this.getIntArg(line, 9);
                game.battleField.healPower = this.getIntArg(line, 10);
                BattleScene.enemyFormation = this.getIntArg(line, 11);
                game.battleField.skillChance = this.getIntArg(line, 12);
                if (game.battleField.skillChance > 0) {
                    int count = 0;
                    boolean more = true;
                    while (more) {
                        if (this.getIntArg(line, count + 13) > 0)
                            count++ ;
                        else
                            more = false;
                    }
                    game.battleField.enemyActions = new int[count];
                    for (int k = 0; k < count; k++ )
                        game.battleField.enemyActions[k] = this.getIntArg(line, k + 13) - 1;
                }
                game.battleField.start(mode);
                break;
            }
            case 17:
                this.startStory(this.getArg(line, 1), this.getArg(line, 2), this.getArg(line, 3), this.getBoolArg(line, 4));
                break;
            case 18:
                this.startDialog(this.getArg(line, 1), this.getIntArg(line, 2), this.getBoolArg(line, 3), this.getBoolArg(line, 4));
                break;
            case 19:
                this.setEntry(this.getIntArg(line, 1), this.getIntArg(line, 2), this.getArg(line, 3));
                break;
            case 20: {
                String name = this.getArg(line, 1);
                Sprite sprite = this.findActor(name);
                sprite.behavior = (byte) this.getIntArg(line, 2);
                break;
            }
            case 21: {
                String name = this.getArg(line, 1);
                Sprite sprite = this.findActor(name);
                sprite.waitTime = this.getIntArg(line, 2);
                if (sprite.waitTime > 0)
                    sprite.waiting = true;
                else
                    sprite.waiting = false;
                sprite.waitAction = this.getIntArg(line, 3);
                break;
            }
            case 22:
                this.addKeys(this.getBoolArg(line, 1), this.getIntArg(line, 2), this.getBoolArg(line, 3));
                break;
            case 23: {
                String name = this.getArg(line, 1);
                Sprite sprite = this.findActor(name);
                sprite.stayFacing = this.getBoolArg(line, 2);
                break;
            }
            case 24: {
                String[] sprites = new String[10];
                String[] directions = new String[10];
                for (int k = 0; k < 10; k++ ) {
                    sprites[k] = this.getArg(line, k * 2 + 1);
                    directions[k] = this.getArg(line, k * 2 + 2);
                    if (sprites[k] != null) {
                        Sprite sprite = this.findActor(sprites[k]);
                        int direction = this.parseDirection(directions[k].toLowerCase());
                        sprite.setDirection(direction);
                    }
                    else {
                        break;
                    }
                }
                break;
            }
            case 25:
                game.battleField.endScript = this.getArg(line, 1);
                break;
            case 27: {
                game.optionTitle = this.getArg(line, 1);
                int count = 0;
                boolean more = true;
                while (more) {
                    if (this.getArg(line, count + 2) != null && !this.getArg(line, count + 2).equals(""))
                        count++ ;
                    else
                        more = false;
                }
                game.optionItems = new String[count];
                for (int k = 0; k < count; k++ )
                    game.optionItems[k] = this.getArg(line, k + 2);
                game.showOptionMenu();
                break;
            }
            case 28: {
                byte hero = (byte) this.getIntArg(line, 1);
                byte skill = (byte) this.getIntArg(line, 2);
                this.setCell(hero, skill, this.getBoolArg(line, 3));
                break;
            }
            case 29: {
                int item = this.getIntArg(line, 1);
                int amount = this.getIntArg(line, 2);
                boolean drawPage = this.getBoolArg(line, 3);
                if (item > 0)
                    this.addItem(item, amount, drawPage);
                else
                    this.addStock(item, drawPage);
                break;
            }
            case 31: {
                int money = this.getIntArg(line, 1);
                this.addMoney(money, this.getBoolArg(line, 2));
                break;
            }
            case 32: {
                int x = this.getIntArg(line, 1);
                int y = this.getIntArg(line, 2);
                game.collisionMap.col = x;
                game.collisionMap.row = y;
                game.collisionMap.refresh();
                break;
            }
            case 33: {
                String music = this.getArg(line, 1);
                if (!music.equals(GameScreen.bgmPath)) {
                    GameScreen.bgmPath = music;
                    if (GameScreen.mapSeed > 0)
                        game.playMusic(1);
                }
                break;
            }
            case 34: {
                int count = this.getIntArg(line, 1);
                if (count <= 0)
                    count = 1000;
                this.startDialog("", count, false, false);
                break;
            }
            case 35: {
                int index = this.getIntArg(line, 1);
                boolean joins = this.getBoolArg(line, 2);
                GameScreen.applyStatBonuses(GameScreen.activeFormation, -1);
                this.setParty(index, joins);
                GameScreen.applyStatBonuses(GameScreen.activeFormation, 1);
                break;
            }
            case 36: {
                int count = 0;
                boolean more = true;
                while (more) {
                    if (this.getIntArg(line, count + 1) > 0)
                        count++ ;
                    else
                        more = false;
                }
                game.battleField.enemyPool = new int[count];
                for (int k = 0; k < count; k++ )
                    game.battleField.enemyPool[k] = this.getIntArg(line, k + 1);
                break;
            }
            case 37: {
                boolean autoFace = this.getBoolArg(line, 1);
                if (autoFace)
                    GameScreen.player.behavior = 4;
                else
                    GameScreen.player.behavior = 0;
                break;
            }
            case 38:
                game.collisionMap.tileId = this.getIntArg(line, 1);
                game.flashActive = true;
                break;
            case 39:
                game.menuIndex = this.getIntArg(line, 1);
                game.menuCount = this.getIntArg(line, 2);
                break;
            case 40: {
                GameScreen.flags[this.getIntArg(line, 1)] = this.getIntArg(line, 2);
                break;
            }
            case 42:
                GameScreen.blocked = this.getBoolArg(line, 1);
                break;
            case 43:
                game.setLineHeight(this.getIntArg(line, 1));
                break;
            case 44: {
                int id = this.getIntArg(line, 1);
                int count = this.getIntArg(line, 2);
                callTimes(id, count);
                break;
            }
            case 46: {
                this.setMode(this.getIntArg(line, 1), this.getIntArg(line, 2), this.getIntArg(line, 3));
                break;
            }
            case 47:
                for (int k = 0; k < 6; k++ ) {
                    GameScreen.unitStats[k][0] = GameScreen.unitStats[k][6];
                    GameScreen.unitStats[k][1] = GameScreen.unitStats[k][7];
                }
                break;
            case 48: {
                int minVal = this.getIntArg(line, 1);
                int maxVal = this.getIntArg(line, 2);
                GraphicsUtil.randomInRange(minVal, maxVal);
                break;
            }
            case 49: {
                int col = this.getIntArg(line, 1);
                int row = this.getIntArg(line, 2);
                boolean blocked = this.getBoolArg(line, 3);
                game.collisionMap.setBlocked(col, row, blocked);
                break;
            }
            case 51:
                game.showArchiveMenu();
                GameScreen.mapIndex = 18;
                break;
            case 53:
                if (GameScreen.audio != null) {
                    GameScreen.audio.close();
                    GameScreen.audio = null;
                }
                break;
            case 54:
                game.loadBannerImages();
                break;
            case 55: {
                game.expBonus = this.getIntArg(line, 1);
                game.flashing = true;
                break;
            }
            case 56:
                game.bossActive = !this.getBoolArg(line, 1);
                game.pageOffset = this.getIntArg(line, 2);
                game.listHeight = this.getIntArg(line, 3);
                break;
            case 57: {
                String name = this.getArg(line, 1);
                Sprite sprite = this.findActor(name);
                int direction = this.parseDirection(this.getArg(line, 2).toLowerCase());
                sprite.setDirection(direction);
                int x = this.getIntArg(line, 3);
                int y = this.getIntArg(line, 4);
                sprite.x = x;
                sprite.y = y;
                break;
            }
            case 60: {
                String name = this.getArg(line, 1);
                Sprite sprite = this.findActor(name);
                boolean faceHero = this.getBoolArg(line, 2);
                int direction = this.parseDirection(this.getArg(line, 3).toLowerCase());
                int distance = this.getIntArg(line, 4);
                sprite.placeAt(faceHero, direction, distance);
                break;
            }
            case 61: {
                GameScreen.counters[this.getIntArg(line, 1)] = this.getIntArg(line, 2);
                break;
            }
            case 62: {
                GameScreen.canRide = this.getBoolArg(line, 1);
                break;
            }
            case 63:
                if (GameScreen.flying)
                    game.setFlyMode(false);
                break;
            case 64: {
                BattleScene.policeEnabled = this.getBoolArg(line, 1);
                BattleScene.policeId = this.getIntArg(line, 2);
                break;
            }
            case 65: {
                GameScreen.splashStage = this.getIntArg(line, 1);
                game.dialogTime = 0;
                GameScreen.mapIndex = GameScreen.gameState;
                GameScreen.timer = 0;
                game.canSave2 = false;
                GameScreen.gameState = 24;
                if (GameScreen.splashStage == 0) {
                    GameScreen.splashImages[0] = GameScreen.loadImage("ch01", 4, null);
                    GameScreen.splashImages[1] = GameScreen.loadImage("ch02", 4, null);
                    GameScreen.splashImages[2] = GameScreen.loadImage("tuzi1", 4, null);
                    GameScreen.splashPosition = 0;
                    GameScreen.splashLength = 180;
                }
                else if (GameScreen.splashStage == 5) {
                    game.prologueSource = "        \u9648\u5e86\u4e4b\u4e43\u5357\u9648\u5927\u5c06\uff0c\u5927\u901a\u5143\u5e74(\u5373\u516c\u5143529\u5e74)\u56db\u6708\uff0c\u9648\u5e86\u4e4b\u7387\u4e03\u5343\u767d\u9a6c\u519b\u5927\u8d25\u4e8c\u5341\u4e07\u6765\u72af\u654c\u519b\uff0c\u53f7\u79f0\u4e03\u5343\u80dc\u767e\u4e07\u3002\u4ece\u6b64\u4e00\u6218\u6210\u540d\uff01\u6570\u5e74\u95f4\u653b\u4e0b\u654c\u4eba\u4e09\u5341\u4f59\u5ea7\u57ce\u6c60\u3002\u4e00\u751f\u672a\u5c1d\u4e00\u8d25\u3002\u5317\u671d\u7686\u79f0\u8d5e\uff1a\u5927\u5c06\u540d\u5e05\u83ab\u81ea\u7262\uff0c\u5343\u519b\u4e07\u9a6c\u907f\u767d\u888d\uff01\u516c\u5143537\u5e74\uff0c\u5357\u9648\u5927\u5c06\u9648\u5e86\u4e4b\u7387\u5be1\u519b\u4e8e\u957f\u6c5f\u6cbf\u5cb8\u4e00\u5e26\u82e6\u6218\u968b\u5c06\u97e9\u64d2\u864e\u53ca\u9ebe\u4e0b\u4e09\u5341\u4e07\u5927\u519b\u3002\u9648\u540e\u4e3b\u5374\u4ee5\u90fd\u57ce\u9700\u7559\u91cd\u5175\u81ea\u5b88\u4e3a\u7531\uff0c\u62d2\u7edd\u652f\u63f4\u66f4\u4e0b\u4ee4\u9648\u5e86\u4e4b\u5b9a\u8981\u8a93\u6b7b\u5b88\u4f4f\u5357\u9648\u7684\u6700\u540e\u9632\u7ebf\u3002\u9648\u5e86\u4e4b\u88ab\u8feb\u7559\u5b88\u4e0d\u5f97\u64a4\u5175\u3002\u7136\u5929\u610f\u96be\u6d4b\u2026\u2026\u8fde\u65e5\u5927\u96e8\u4f7f\u8086\u8650\u6d2a\u6c34\u7a81\u88ad\u800c\u81f3\uff0c\u9648\u5bb6\u767d\u9a6c\u519b\u60e8\u906d\u837c\u6bd2\u2026\u2026\u9648\u5e86\u4e4b\u4fa5\u5e78\u82df\u6d3b\uff0c\u51b3\u7edd\u4e0b\u53ea\u6b32\u5b64\u8eab\u8840\u67d3\u7586\u573a\u2026\u2026";
                    game.wrapPrologueText();
                    GameScreen.prologueText = null;
                    int height = GameScreen.smallFont.getHeight();
                    GameScreen.prologueText = new Menu("  \u9648\u5e86\u4e4b\u4e43\u5357\u9648\u5927\u5c06\uff0c\u5927\u901a\u5143\u5e74(\u5373\u516c\u5143529\u5e74)\u56db\u6708\uff0c\u9648\u5e86\u4e4b\u7387\u4e03\u5343\u767d\u9a6c\u519b\u5927\u8d25\u4e8c\u5341\u4e07\u6765\u72af\u654c\u519b\uff0c\u53f7\u79f0\u4e03\u5343\u80dc\u767e\u4e07\u3002\u4ece\u6b64\u4e00\u6218\u6210\u540d\uff01\u6570\u5e74\u95f4\u653b\u4e0b\u654c\u4eba\u4e09\u5341\u4f59\u5ea7\u57ce\u6c60\u3002\u4e00\u751f\u672a\u5c1d\u4e00\u8d25\u3002\u5317\u671d\u7686\u79f0\u8d5e\uff1a\u5927\u5c06\u540d\u5e05\u83ab\u81ea\u7262\uff0c\u5343\u519b\u4e07\u9a6c\u907f\u767d\u888d\uff01\u516c\u5143537\u5e74\uff0c\u5357\u9648\u5927\u5c06\u9648\u5e86\u4e4b\u7387\u5be1\u519b\u4e8e\u957f\u6c5f\u6cbf\u5cb8\u4e00\u5e26\u82e6\u6218\u968b\u5c06\u97e9\u64d2\u864e\u53ca\u9ebe\u4e0b\u4e09\u5341\u4e07\u5927\u519b\u3002\u9648\u540e\u4e3b\u5374\u4ee5\u90fd\u57ce\u9700\u7559\u91cd\u5175\u81ea\u5b88\u4e3a\u7531\uff0c\u62d2\u7edd\u652f\u63f4\u66f4\u4e0b\u4ee4\u9648\u5e86\u4e4b\u5b9a\u8981\u8a93\u6b7b\u5b88\u4f4f\u5357\u9648\u7684\u6700\u540e\u9632\u7ebf\u3002\u9648\u5e86\u4e4b\u88ab\u8feb\u7559\u5b88\u4e0d\u5f97\u64a4\u5175\u3002\u7136\u5929\u610f\u96be\u6d4b\u2026\u2026\u8fde\u65e5\u5927\u96e8\u4f7f\u8086\u8650\u6d2a\u6c34\u7a81\u88ad\u800c\u81f3\uff0c\u9648\u5bb6\u767d\u9a6c\u519b\u60e8\u906d\u837c\u6bd2\u2026\u2026\u9648\u5e86\u4e4b\u4fa5\u5e78\u82df\u6d3b\uff0c\u51b3\u7edd\u4e0b\u53ea\u6b32\u5b64\u8eab\u8840\u67d3\u7586\u573a\u2026\u2026", 200, 130, height, 1, GameScreen.smallFont);
                    GameScreen.prologueText.lineLimit = 160;
                }
                else {
                    GameScreen.splashImages[0] = GameScreen.loadImage(new StringBuffer().append("ch").append(GameScreen.splashStage).toString(), 4, null);
                    GameScreen.splashPosition = 0;
                }
                Preferences.waiting = true;
                this.setState(4);
                break;
            }
            case 66:
                GameScreen.soundOn = this.getBoolArg(line, 1);
                break;
            case 67: {
                GameScreen.isTutorialDone = this.getBoolArg(line, 1);
                break;
            }
            case 69:
                game.notice = " ";
                break;
            case 70: {
                boolean learn = this.getBoolArg(line, 1);
                int id = this.getIntArg(line, 2);
                if (learn) {
                    EffectInfo formation = new EffectInfo();
                    formation.id = id;
                    GameScreen.formationList.addElement(formation);
                    this.startDialog(new StringBuffer().append("陈隐学会了").append(GameScreen.formationNames[formation.id]).append("第").append(formation.id % 3 + 1).append("层").toString(), 250, true, false);
                }
                else {
                    for (int k = 0; k < GameScreen.formationList.size(); k++ ) {
                        EffectInfo formation = (EffectInfo) GameScreen.formationList.elementAt(k);
                        if (formation.id == id) {
                            if (formation.id == GameScreen.activeFormation) {
                                GameScreen.applyStatBonuses(GameScreen.activeFormation, -1);
                                GameScreen.activeFormation = -1;
                            }
                            GameScreen.formationList.removeElementAt(k);
                            k--;
                        }
                    }
                }
                break;
            }
            case 71: {
                String[] actors = new String[10];
                int[] actions = new int[10];
                int[] delays = new int[10];
                int[] afterDirections = new int[10];
                int longest = 0;
                for (int k = 0; k < 10; k++ ) {
                    actors[k] = this.getArg(line, k * 4 + 1);
                    actions[k] = this.getIntArg(line, k * 4 + 2);
                    delays[k] = this.getIntArg(line, k * 4 + 3);
                    afterDirections[k] = this.getIntArg(line, k * 4 + 4);
                    if (actors[k] != null) {
                        Sprite sprite = this.findActor(actors[k]);
                        if (sprite != null) {
                            sprite.setAnimation(actions[k], delays[k], afterDirections[k]);
                            int totalTime = sprite.sheet.animations[sprite.action].frameTotal * delays[k];
                            if (longest < totalTime) {
                                longest = totalTime;
                                GameScreen.animActorName = actors[k];
                            }
                        }
                    }
                    else {
                        break;
                    }
                }
                this.setState(4);
                break;
            }
            case 72:
                GameScreen.unitStats[0][8] = 50;
                GameScreen.unitStats[0][6] += 8000;
                GameScreen.unitStats[0][0] += 8000;
                GameScreen.unitStats[0][7] += 3000;
                GameScreen.unitStats[0][1] += 3000;
                GameScreen.unitStats[0][2] += 200;
                this.setCell((byte) 0, (byte) 26, false);
                this.setCell((byte) 0, (byte) 14, true);
                this.setCell((byte) 0, (byte) 17, true);
                this.setCell((byte) 0, (byte) 16, true);
                this.setCell((byte) 0, (byte) 26, true);
                this.setCell((byte) 0, (byte) 28, true);
                BattleScene.trialMode = true;
                GameScreen.activeFormation = 7;
                BattleScene.unusedCounter = 10;
                break;
            case 73:
                GameScreen.unitStats[0][8] = 1;
                GameScreen.unitStats[0][6] -= 8000;
                GameScreen.unitStats[0][0] = GameScreen.unitStats[0][6];
                GameScreen.unitStats[0][7] -= 3000;
                GameScreen.unitStats[0][1] = GameScreen.unitStats[0][7];
                GameScreen.unitStats[0][2] -= 200;
                this.setCell((byte) 0, (byte) 14, false);
                this.setCell((byte) 0, (byte) 26, false);
                this.setCell((byte) 0, (byte) 16, false);
                this.setCell((byte) 0, (byte) 17, false);
                this.setCell((byte) 0, (byte) 28, false);
                BattleScene.trialMode = false;
                GameScreen.activeFormation = -1;
                BattleScene.unusedCounter = 0;
                break;
            case 74:
                game.openMedicineShop();
                break;
            case 75:
                game.openEquipmentShop();
                break;
            case 76:
                this.setVar("lv", GameScreen.unitStats[0][8]);
                break;
            case 77: {
                int index = this.getIntArg(line, 1);
                EffectInfo hero = new EffectInfo();
                hero.id = index;
                GameScreen.applyStatBonuses(GameScreen.activeFormation, -1);
                GameScreen.heroList.setElementAt(hero, 0);
                GameScreen.applyStatBonuses(GameScreen.activeFormation, 1);
                GameScreen.player.actorId = index;
                GameScreen.player.name = Sprite.nameTable[index];
                GameScreen.player.loadSprite(Sprite.spriteIds[index], Sprite.spriteSlots[index], null);
                GameScreen.enemyList.removeAllElements();
                GameScreen.enemyList.addElement(hero);
                break;
            }
            case 78: {
                GameScreen.fireEffect = this.getBoolArg(line, 1);
                break;
            }
            case 79: {
                GameScreen.showHitBoxes = this.getBoolArg(line, 1);
                GameScreen.defaultAction = this.getArg(line, 2);
                break;
            }
            case 80: {
                BattleScene.singleHero = this.getBoolArg(line, 1);
                BattleScene.policeEnabled = this.getBoolArg(line, 2);
                break;
            }
            case 81: {
                String[] spriteNames = new String[30];
                for (int k = 0; k < spriteNames.length; k++ ) {
                    spriteNames[k] = this.getArg(line, k + 1);
                    if (spriteNames[k] == null)
                        return;
                    removeActor(spriteNames[k]);
                }
                break;
            }
            case 83:
                GameScreen.sceneHidden = this.getBoolArg(line, 1);
                break;
            case 84:
                game.setFlyMode(true);
                break;
            case 85:
                game.showConfirmDialog();
                break;
        }
    }

    int parseDirection(String name) {
        int direction;
        if (name.compareTo("u") == 0 || name.compareTo("0") == 0)
            direction = 0;
        else if (name.compareTo("r") == 0 || name.compareTo("1") == 0)
            direction = 3;
        else if (name.compareTo("l") == 0 || name.compareTo("2") == 0)
            direction = 2;
        else if (name.compareTo("d") == 0 || name.compareTo("3") == 0)
            direction = 1;
        else if (name.compareTo("4") == 0)
            direction = 4;
        else if (name.compareTo("5") == 0)
            direction = 5;
        else if (name.compareTo("6") == 0)
            direction = 6;
        else if (name.compareTo("7") == 0)
            direction = 7;
        else if (name.compareTo("8") == 0)
            direction = 8;
        else
            direction = Integer.parseInt(name);
        return direction;
    }

    final boolean evalCondition(String expr) {
        String right = "";
        String[] ops = {"<", "=", ">", "!", "]", "["};
        int opType = 0, opPos = 0;
        for (int k = 0; k < ops.length; k++ ) {
            opPos = expr.indexOf(ops[k]);
            if (opPos >= 0) {
                opType = k;
                break;
            }
        }
        if (opPos < 0)
            return false;
        int leftVal = getVar(expr.substring(0, opPos));
        right = expr.substring(opPos + 1, expr.length());
        int rightVal = getVar(right);
        if (getVar(right) == 0) {
            rightVal = this.parseInt(expr.substring(opPos + 1, expr.length()));
        }
        switch (opType) {
            case 0:
                return leftVal < rightVal;
            case 1:
                return leftVal == rightVal;
            case 2:
                return leftVal > rightVal;
            case 3:
                return leftVal != rightVal;
            case 4:
                return leftVal >= rightVal;
            case 5:
                return leftVal <= rightVal;
            default:
                return true;
        }
    }

    final boolean evalLogic(String expr) {
        int andPos = expr.indexOf("&&");
        int orPos = expr.indexOf("||");
        String left = "";
        String right = "";
        if (andPos > 0) {
            left = expr.substring(0, andPos).trim();
            right = expr.substring(andPos + 2, expr.length()).trim();
        }
        if (orPos > 0) {
            left = expr.substring(0, orPos).trim();
            right = expr.substring(orPos + 2, expr.length()).trim();
        }
        if (andPos > 0 && orPos < 0) {
            return evalCondition(left) && evalCondition(right);
        }
        else if (orPos > 0) {
            return evalLogic(left) || evalLogic(right);
        }
        else {
            return evalCondition(expr);
        }
    }

    final static int indexOfVar(String name) {
        for (int i = 0; i < varCount; i++ ) {
            try {
                if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                    return i;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    static int getVar(String name) {
        for (int i = 0; i < varCount; i++ ) {
            if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return varValues[i];
            }
        }
        return 0;
    }

    final String getArg(String line, int n) {
        try {
            String str = line.substring(1, line.length()).trim();
            if (str.length() <= 0)
                return null;
            return splitArg(new StringBuffer().append(str).append(",").toString(), n, ",");
        }
        catch (Exception e) {
            return null;
        }
    }

    final boolean getBoolArg(String line, int n) {
        try {
            String arg = getArg(line, n);
            if (arg.toLowerCase().compareTo("true") != 0)
                return false;
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    final int getIntArg(String line, int n) {
        try {
            String arg = getArg(line, n).trim();
            if (this.indexOfVar(arg) >= 0)
                return this.getVar(arg);
            else
                return this.parseInt(getArg(line, n));
        }
        catch (Exception e) {
            return 0;
        }
    }

    static void setVar(String name, int value) {
        varValues[indexOfVar(name)] = value;
    }

    void syncMoney() {
        this.setVar("money", game.money);
    }

    void setState(int s) {
        state = s;
    }

    static String splitArg(String line, int n, String sep) {
        if (n <= 0)
            return null;
        int idx = 0, start = 0;
        for (int k = 0; k < n; k++ ) {
            if (k == 0) {
                start = idx;
            }
            else {
                start = idx + sep.length();
            }
            if (start >= line.length())
                return null;
            idx = line.indexOf(sep, start);
        }
        if (idx == -1)
            return line.substring(start).trim();
        return line.substring(start, idx).trim();
    }

    static int parseInt(String s) {
        try {
            return Integer.valueOf(s).intValue();
        }
        catch (Exception e) {
            return 0;
        }
    }

    void showMessage(String message) {
        // 读入两个图片
        if (game.bannerTopImage == null) {
            game.bannerTopImage = GameScreen.loadImage("loading1", 4, null);
        }
        if (game.bannerBottomImage == null) {
            game.bannerBottomImage = GameScreen.loadImage("loading2", 4, null);
        }
        GameScreen.gameState = 2;
        game.repaintNow();
        GameScreen.blocked = false;
        if (GameScreen.player != null) {
            GameScreen.player.animState = 1;
        }
        game.notice = message;
        GameScreen.noticeX = -GameScreen.smallFont.stringWidth(message);
        GameScreen.noticeTime = 70;
        waiting = false;
        GameScreen.elapsed = 0;
    }

    void restoreState() {
        game.bannerTopImage = null;
        game.bannerBottomImage = null;
        if (pendingRestore) {
            pendingRestore = false;
            GameScreen.offsetX = game.savedOffsetX;
            GameScreen.offsetY = game.savedOffsetY;
            game.cameraX = game.savedCameraX;
            game.cameraY = game.savedCameraY;
            GameScreen.player.x = game.savedX;
            GameScreen.player.y = game.savedY;
            GameScreen.player.facing = game.savedFacing;
        }
        GameScreen.elapsed = 0;
        GameScreen.gameState = 18;
    }

    void movePlayer(int x, int y, String dir, int offsetX, int offsetY) {
        Sprite sprite = GameScreen.player;
        sprite.x = x * this.game.collisionMap.tileWidth + offsetX;
        sprite.y = y * this.game.collisionMap.tileHeight + offsetY;
        sprite.facing = (byte) parseDirection(dir);
        this.game.refreshView();
        this.game.collisionMap.dirty = true;
    }

    public void setEntry(int x, int y, String text) {
        boolean found = false;
        if (text == null) {
            text = "";
        }
        for (int i = 0; i < entries.size(); i++ ) {
            TextEntry entry = (TextEntry) entries.elementAt(i);
            if (entry.x != x || entry.y != y) {
                continue;
            }
            found = true;
            if (text.length() == 0) {
                entries.removeElementAt(i);
            }
            else {
                entry.text = text;
            }
            break;
        }
        if (!found && text.length() > 0) {
            entries.addElement(new TextEntry(x, y, text));
        }
    }

    public String getEntry(int x, int y) {
        for (int i = 0; i < entries.size(); i++ ) {
            TextEntry entry = (TextEntry) entries.elementAt(i);
            if (entry.x == x && entry.y == y) {
                return entry.text;
            }
        }
        return null;
    }

    void startStory(String title, String text, String imageName, boolean loading) {
        game.hitCount = 0;
        game.direction = 0;
        game.scrollX = 0;
        game.confirmStep = false;
        game.storyTitle = title;
        GameScreen.chapterNames = GameScreen.wrapText(text, 200);
        if (imageName == null) {
            game.storyImage = null;
        }
        else {
            game.storyImage = GameScreen.loadImage(imageName, 1, null);
        }
        GameScreen.isLoading = loading;
        GameScreen.gameState = 10;
        this.setState(4);
    }

    void startDialog(final String text, final int time, final boolean framed, final boolean drawPage) {
        // 使用一个String描述要显示的文字
        GameScreen.mapIndex = GameScreen.gameState;
        game.dialogTime = time;
        GameScreen.timer = 0;
        game.canSave2 = drawPage;
        GameScreen.itemNames = GameScreen.wrapText(text, 200);
        game.dialogPanel = new ItemList(null, GameScreen.itemNames, 8, (320 - GameScreen.itemNames.length * 17) / 2, GameScreen.itemNames.length, 1, GameScreen.panelWidth - 32);
        if (time == 0)
            game.dialogPanel.showMarker = true;
        game.dialogPanel.showFrame = framed;
        game.dialogPanel.interactive = false;
        game.dialogPanel.noBackground = true;
        game.dialogPanel.activate();
        game.dialogPanel.centerVertically();
        game.dialogPanel.centerHorizontally();
        GameScreen.gameState = 11;
        Preferences.waiting = true;
        this.setState(4);
    }

    void setSprite(Sprite sprite, int direction, int tiles, boolean stayFacing) {
        sprite.moveDir = (byte) direction;
        sprite.moveStep = 0;
        sprite.moveDistance = tiles * game.collisionMap.tileWidth / sprite.stepDivisor;
        sprite.moving = true;
        sprite.stayFacing = stayFacing;
        this.setState(4);
    }

    void addMoney(int amount, boolean drawPage) {
        game.money += amount;
        this.setVar("money", game.money);
        if (drawPage) {
            String text = "\u5F97\u5230\uFF1A";
            text = new StringBuffer().append(text).append(String.valueOf(amount)).toString();
            text = new StringBuffer().append(text).append("\u4E24\u94F6\u5B50").toString();
            this.startDialog(text, 250, true, false);
        }
    }

    void addKeys(boolean gain, int amount, boolean drawPage) {
        if (!gain)
            game.keyCount -= amount;
        else
            game.keyCount += amount;
        this.setVar("keyNum", game.keyCount);
        if (drawPage) {
            if (gain) {
                String text = "\u5F97\u5230\uFF1A";
                text = new StringBuffer().append(text).append(String.valueOf(amount)).toString();
                text = new StringBuffer().append(text).append("\u628A\u94A5\u5319").toString();
                this.startDialog(text, 250, true, false);
            }
            else {
                String text = "\u5931\u53BB\uFF1A";
                text = new StringBuffer().append(text).append(String.valueOf(amount)).toString();
                text = new StringBuffer().append(text).append("\u628A\u94A5\u5319").toString();
                this.startDialog(text, 250, true, false);
            }
        }
    }

    Sprite addActor(String name, int slot, int orientation, String script, int behavior, int x, int y, boolean drawPage) {
        this.setState(4);
        Sprite sprite = new Sprite(slot);
        if (orientation < 4) {
            sprite.facing = (byte) orientation;
        }
        else {
            sprite.setAppearance(orientation);
            sprite.facing = -1;
        }
        sprite.name = name;
        if (script != null && !script.equals("")) {
            sprite.eventScript = script;
        }
        sprite.x = x;
        sprite.y = y;
        sprite.behavior = (byte) behavior;
        if (sprite.behavior == 1 || sprite.behavior == 6) {
            sprite.homeX = sprite.x;
            sprite.homeY = sprite.y;
        }
        if (sprite.behavior == 6) {
            sprite.wanderRange = 20;
            sprite.stepDivisor = 2;
        }
        if (pendingRestore && sprite.overlaps(game.savedX, game.savedY, GameScreen.player.sheet.width, GameScreen.player.sheet.height)) {
            sprite.y += game.collisionMap.tileHeight;
            if (!game.placeSprite(sprite)) {
                sprite.y -= game.collisionMap.tileHeight * 2;
            }
            if (!game.placeSprite(sprite)) {
                sprite.x += game.collisionMap.tileWidth;
            }
            if (!game.placeSprite(sprite)) {
                sprite.x -= game.collisionMap.tileWidth * 2;
            }
        }
        GameScreen.actorList.addElement(sprite);
        sprite.listIndex = GameScreen.actorList.size() - 1;
        this.setState(3);
        return sprite;
    }

    void removeActor(String name) {
        Sprite sprite;
        game.listChanged = false;
        for (int i = 1; i < GameScreen.actorList.size(); i++ ) {
            sprite = (Sprite) GameScreen.actorList.elementAt(i);
            if (sprite.name.equals(name)) {
                GameScreen.actorList.removeElementAt(i);
                for (int j = 0; j < GameScreen.actorList.size(); j++ ) {
                    Sprite other = (Sprite) GameScreen.actorList.elementAt(j);
                    if (sprite.actorId == other.actorId) {
                        return;
                    }
                }
                GameScreen.resourceCache.remove(Sprite.spriteIds[sprite.actorId]);
                sprite.release();
            }
        }
    }

    void setCell(byte hero, byte skill, boolean learn) {
        if (learn) {
            game.battleField.learnSkill(hero, skill, false);
        }
        else {
            game.battleField.forgetSkill(hero, skill);
        }
    }

    void addItem(int item, int amount, boolean drawPage) {
        if (item >= 0 && item < GameScreen.itemCounts.length) {
            GameScreen.itemCounts[item] += amount;
            if (drawPage) {
                String text = "\u5F97\u5230\uFF1A";
                text = new StringBuffer().append(text).append(GameScreen.goodNames[item]).toString();
                this.startDialog(text, 250, true, false);
            }
        }
    }

    void setMode(int commandIndex, int kind, int caption) {
        game.cursorX = commandIndex;
        game.cursorY = kind;
        game.lineHeight = caption;
        GameScreen.gameState = 23;
        this.setState(4);
    }

    void addStock(int no, boolean drawPage) {
        int number;
        switch (no) {
            case -3:
                number = 0;
                break;
            case -2:
                number = 0;
                break;
            case -1:
                number = 0;
                break;
            default:
                number = 0;
        }
        if (number >= 0 && number < GameScreen.itemCounts.length) {
            if (GameScreen.itemCounts[number] < 20)
                GameScreen.itemCounts[number]++;
            if (drawPage) {
                String text = "\u5F97\u5230\uFF1A";
                text = new StringBuffer().append(text).append(GameScreen.goodNames[number]).toString();
                this.startDialog(text, 250, true, false);
            }
        }
    }

    Sprite findActor(String name) {
        if (name == null)
            return null;
        for (int i = 0; i < GameScreen.actorList.size(); i++ ) {
            if (((Sprite) GameScreen.actorList.elementAt(i)).name.equals(name))
                return (Sprite) GameScreen.actorList.elementAt(i);
        }
        return null;
    }

    void setParty(int id, boolean isPartner) {
        if (isPartner) {
            EffectInfo hero = new EffectInfo();
            hero.id = id;
            GameScreen.heroList.addElement(hero);
        }
        else {
            int i;
            for (i = 0; i < GameScreen.heroList.size(); i++ ) {
                if (((EffectInfo) GameScreen.heroList.elementAt(i)).id == id) {
                    GameScreen.heroList.removeElementAt(i);
                }
            }
            for (i = 0; i < GameScreen.enemyList.size(); i++ ) {
                if (((EffectInfo) GameScreen.enemyList.elementAt(i)).id == id) {
                    GameScreen.enemyList.removeElementAt(i);
                }
            }
        }
    }

    void callTimes(int actorIndex, int times) {
        for (int i = 0; i < times; i++ ) {
            game.step(actorIndex);
        }
    }
}
