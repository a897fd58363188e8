import javax.microedition.lcdui.Graphics;

public final class Game {

    public static BitmapFont font;

    public static int state = 2;
    private static Object[] menuState;
    private static final Object[] updateArgs = {new int[1]};
    private static final Object[] paintArgs = new Object[1];

    private static String timeoutText;
    private static String playerName;
    public static final String[] messages = new String[4];

    private static int stackTop = 0;
    public static final void resetMenuMusicFlag() { menuMusicStarted = false; }
    private static int nextState;
    private static int defaultNextState = 1;
    private static int returnState;
    private static boolean confirmFlag;

    private static boolean menuMusicStarted;

    private static int[] stateStack = new int[10];

    private static boolean savedBonus = false;

    private static int scrollX, scrollY, centerX, startY, ticks;
    private static int baseX, baseY;

    private static Sprite bigSprite;
    private static Sprite currentSprite;
    private static Sprite[] sprites;
    private static int loadedCount;
    private static int loadTotal;
    public static int spriteIndex;

    public static Object[] buildLabels(int id, int which, Object[] data) {
        if (which == 0) {
            int[] menuItems = (int[]) data[0];
            int[] args = (int[]) data[1];
            int type = args[2];
            String[] labels = new String[menuItems.length];
            for (int i = 0; i < labels.length; i++) {
                String str = null;
                switch (type) {
                    case -1:
                        str = Strings.languageNames[i];
                        break;
                    case -5:
                        if (i == 0) {
                            String toggle = SoundPlayer.musicEnabled ? Strings.getString(570360298) : Strings.getString(570360082);
                            str = new StringBuffer().append(Strings.getString(570360229)).append(" ").append(toggle).toString();
                        } else if (i == 1) {
                            String toggle = SoundPlayer.sfxEnabled ? Strings.getString(570360298) : Strings.getString(570360082);
                            str = new StringBuffer().append(Strings.getString(570360136)).append(" ").append(toggle).toString();
                        }
                        break;
                }
                if (str == null) {
                    int id2 = menuItems[i];
                    str = id2 >= 0 ? Strings.getString(id2) : messages[-id2];
                }
                labels[i] = str;
            }
            return labels;
        } else if (which == 1) {
            Object softKeys = data[5];
            if (softKeys != null) {
                int[] keys = (int[]) softKeys;
                int leftSoft = keys[0];
                int rightSoft = keys[1];
                String leftStr = leftSoft >= 0 ? Strings.getString(leftSoft) : messages[-leftSoft];
                String rightStr = rightSoft >= 0 ? Strings.getString(rightSoft) : messages[-rightSoft];
                return new String[]{leftStr, rightStr};
            }
            return null;
        }
        return null;
    }

    public static void loadResources() {
        RandomUtil.sleep(20L);

        int[] strIds = Strings.loadIndex(622985476);
        int[] spriteIds = Strings.loadIndex(622985472);
        loadTotal = strIds.length + 2 + 7;
        loadedCount = 0;
        Strings.loadAll(strIds);
        Strings.loading = true;
        sprites = new Sprite[spriteIds.length];
        for (int i = 0; i < spriteIds.length; i++) {
            sprites[i] = new Sprite(ResourceUtil.loadResource(spriteIds[i]));
            loadedCount++;
        }
        loadedCount++;
        loadedCount++;
        loadedCount++;
        loadedCount++;
        loadedCount++;
        loadedCount++;
        Init.init();
        loadedCount++;
        Strings.loading = false;
        Strings.getString(570360252);
    }

    // Low 16 bits hold the state, high 16 bits the selected menu index.
    public static void pushState() {
        int tab = ((int[]) menuState[1])[3];
        stateStack[stackTop++] = (tab << 16) | state;
    }

    private static Object[] buildMenu(int x, int y, int type, int state) {
        return PanelDispatcher.dispatch(0, 1,
                new Object[]{new int[]{x, y, type, 0, state}}, menuState);
    }

    private static void showSettingsMenu(int capability, int selected) {
        boolean updateAvailable = !GameStateManager.hasLevel() && !GameEngine.featureFlags[2];
        int mask = LayoutTable.maskOf(new boolean[]{true, !GameEngine.tickEnabled, updateAvailable});
        buildMenu(0, GameEngine.halfHeight, 0, 928);
        menuState = PanelDispatcher.dispatch(0, 0,
                new Object[]{new int[]{570360229, 570360136, 570360207},
                    new int[]{mask, mask, -5, selected}, new int[]{570360289, 32767}}, null);
    }

    private static void runStateMachine(int nextState) {
        do {
            if (GameStateManager.exiting) {
                GameStateManager.release();
            }
            int nextTab = 0;
            switch (state) {
                case 23:
                    GameEngine.saveSettings();
                    break;
                case 33:
                    messages[0] = null;
                    Game.nextState = 0;
                    Game.defaultNextState = 1;
                    break;
                default:
                    break;
            }
            int dispatchFlag = 0;
            switch (nextState) {
                case 1:
                    nextState = stateStack[--stackTop];
                    nextTab = nextState >>> 16;
                    nextState &= 0xFFFF;
                    break;
                case 6:
                    messages[0] = Strings.getString(570360108);
                    Game.nextState = 7;
                    Game.defaultNextState = 8;
                    nextState = 33;
                    break;
                case 14:
                    if (spriteIndex < sprites.length) {
                        currentSprite = sprites[spriteIndex];
                        spriteIndex++;
                        break;
                    }
                    sprites = null;
                    spriteIndex = 0;
                    currentSprite = null;
                    nextState = 17;
                    break;
                case 24:
                    for (int i = 0; i < 4; i++) {
                        RecordStoreUtil.deleteStore(i);
                    }
                    HighScores.clearScores();
                    LevelBase.resetUnlocks();
                    nextState = 1;
                    break;
                case 35:
                    playerName = GameEngine.demoUrl;
                    messages[0] = GameEngine.demoUpgradePrompt;
                    Game.nextState = 39;
                    Game.defaultNextState = returnState;
                    nextState = 33;
                    break;
                case 37:
                    if ((playerName = GameEngine.upsellUrl) == null) {
                        playerName = GameEngine.demoUrl;
                    }
                    if ("2".equals(GameEngine.wapType)) {
                        messages[0] = Strings.getString(570360317);
                        Game.nextState = 39;
                        nextState = 33;
                        break;
                    }
                    nextState = 38;
                    break;
                case 47:
                    playerName = GameEngine.demoUrl;
                    messages[0] = GameEngine.demoUpgradePrompt;
                    Game.nextState = 39;
                    Game.defaultNextState = 18;
                    nextState = 33;
                    break;
                default:
                    break;
            }
            if (nextState < 100) {
                switch (nextState) {
                    case 4:
                        buildMenu(GameEngine.halfWidth, GameEngine.halfHeight, 0, 816);
                        menuState = PanelDispatcher.dispatch(0, 0,
                                new Object[]{Strings.languageItems,
                                    new int[]{LayoutTable.fullMask(Strings.languageItems.length), LayoutTable.fullMask(Strings.languageItems.length), -1, nextTab},
                                    null}, null);
                        dispatchFlag |= 1;
                        break;
                    case 9:
                        PopupScreen.ready = false;
                        int spriteH = bigSprite.getHeight();
                        sprites = new Sprite[]{
                            new Sprite(bigSprite, 0, 0, 30, spriteH),
                            new Sprite(bigSprite, 0, 0, 39, spriteH),
                            bigSprite
                        };
                        ticks = 0;
                        centerX = (GameEngine.screenWidth + bigSprite.getWidth()) >> 1;
                        startY = (GameEngine.screenHeight - spriteH) / 2;
                        baseX = (GameEngine.screenWidth - bigSprite.getWidth()) / 2;
                        baseY = startY;
                        SoundPlayer.play(184549881, false);
                        break;
                    case 10:
                        ticks = 0;
                        scrollX = baseX;
                        scrollY = baseY;
                        TimerPool.startDefault();
                        break;
                    case 11:
                        currentSprite = bigSprite;
                        TimerPool.start(1, 800);
                        break;
                    case 12:
                        PopupScreen.setBounds(GameEngine.halfWidth, baseY + bigSprite.getHeight() + font.getHeight() + 10, bigSprite.getWidth(), 10, 16);
                        PopupScreen.showProgress(Strings.getString(570360088));
                        GameEngine.startGameThread();
                        break;
                    case 13:
                        ticks = 0;
                        PopupScreen.ready = false;
                        TimerPool.start(1, 1000);
                        SoundPlayer.stop();
                        break;
                    case 14:
                        if (currentSprite != null) {
                            PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 240);
                            PopupScreen.showPanel(currentSprite);
                        }
                        break;
                    case 18:
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 816);
                        int f1 = LayoutTable.maskOf(new boolean[]{GameEngine.featureFlags[2], true, GameEngine.featureFlags[0], true, true, true, true, GameEngine.featureFlags[1], false, true});
                        menuState = PanelDispatcher.dispatch(0, 0,
                                new Object[]{
                                    new int[]{570360302, GameEngine.featureFlags[2] ? 570360341 : 570360277, 570360222, 570360107, 570360289, 570360137, 570360076, 0, -3, 570360319},
                                    new int[]{f1, f1, -2, nextTab},
                                    new int[]{570360083, 32767}
                                }, null);
                        playerName = null;
                        dispatchFlag |= 1;
                        stackTop = 0;
                        if (!menuMusicStarted && SoundPlayer.musicEnabled) {
                            SoundPlayer.play(184549697, false);
                            menuMusicStarted = true;
                        }
                        break;
                    case 20:
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 816);
                        PopupScreen.showScores(HighScores.scores, Strings.getString(570360107), null);
                        if (state == 28) {
                            stackTop = 0;
                            dispatchFlag |= 1;
                        }
                        break;
                    case 23:
                        showSettingsMenu(-5, nextTab);
                        dispatchFlag |= 4;
                        break;
                    case 25:
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 240);
                        int[] introItems = {570360266, 570360091};
                        int mask = LayoutTable.maskOf(new boolean[]{true, true});
                        menuState = PanelDispatcher.dispatch(0, 0,
                                new Object[]{introItems, new int[]{mask, mask, 1, 0}, new int[]{570360137, 32767}}, null);
                        dispatchFlag |= 1;
                        break;
                    case 26:
                        String hwStr = Strings.getString(570360247);
                        String infoStr = FlagParser.format(Strings.getString(570360193),
                                new String[]{
                                    "Monsters vs. Aliens", GameEngine.version,
                                    Strings.getString(570360130), Strings.getString(570360140),
                                    hwStr
                                });
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 816);
                        PopupScreen.showMessage(infoStr, Strings.getString(570360076), null);
                        break;
                    case 27:
                        stackTop = 0;
                        KeyInput.cur = 0;
                        break;
                    case 29:
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 816);
                        PopupScreen.showMessage(Strings.getString(570360238), Strings.getString(570360266), null);
                        break;
                    case 30:
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 816);
                        String creditsFmt = Strings.getString(570360154);
                        String[] params = {
                            Strings.getString(570360097), Strings.getString(570360132),
                            Strings.getString(570360316), Strings.getString(570360078),
                            Strings.getString(570360315), Strings.getString(570360330)
                        };
                        String creditsStr = FlagParser.format(creditsFmt, params);
                        PopupScreen.showMessage(creditsStr, Strings.getString(570360091), null);
                        break;
                    case 31:
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 816);
                        int[] levelTitles = new int[12];
                        boolean[] levelFlags = new boolean[12];
                        for (int i = 0; i < levelTitles.length; i++) {
                            levelTitles[i] = LevelBase.getTitleKey(i);
                            levelFlags[i] = true;
                        }
                        int mask2 = LayoutTable.maskOf(levelFlags);
                        int unlockedCount = GameStateManager.getLastLevel();
                        if (unlockedCount >= 12) {
                            unlockedCount = 0;
                        }
                        menuState = PanelDispatcher.dispatch(0, 0,
                                new Object[]{levelTitles, new int[]{mask2, mask2, 0, unlockedCount}, new int[]{570360116, 32767}}, null);
                        dispatchFlag |= 1;
                        if (!menuMusicStarted && SoundPlayer.musicEnabled) {
                            SoundPlayer.play(184549697, false);
                            menuMusicStarted = true;
                        }
                        break;
                    case 32:
                        buildMenu(GameEngine.halfWidth, GameEngine.screenHeight - font.getHeight(), 0, 816);
                        menuState = PanelDispatcher.dispatch(0, 0,
                                new Object[]{new int[]{570360251, 570360101, 570360289, 570360137, 570360083},
                                    new int[]{31, 31, -3, nextTab}, new int[]{570360253, 32767}}, null);
                        dispatchFlag |= 1;
                        break;
                    case 33:
                        String allMsg = messages[0];
                        String msgLine1 = allMsg;
                        String msgLine2 = null;
                        if (allMsg != null) {
                            int nlIdx = allMsg.indexOf(10);
                            if (nlIdx != -1) {
                                msgLine1 = allMsg.substring(0, nlIdx);
                                msgLine2 = allMsg.substring(nlIdx + 1);
                            }
                        }
                        messages[1] = msgLine1;
                        messages[2] = msgLine2;
                        int maxW = GameEngine.screenWidth / 3;
                        int[] items2 = {570360308, 570360320};
                        buildMenu(GameEngine.halfWidth, GameEngine.halfHeight, maxW, 176);
                        menuState = PanelDispatcher.dispatch(0, 0,
                                new Object[]{items2, new int[]{3, 3, -6, nextTab}, new int[]{-1, -2}}, null);
                        dispatchFlag |= 1;
                        break;
                    case 34:
                        String demoText = GameEngine.demoInfoText;
                        demoText = FlagParser.replace(demoText, "|", "\n");
                        if (GameEngine.demoPlayLimit > 0) {
                            demoText = new StringBuffer().append(demoText).append(FlagParser.format(Strings.getString(570360114), new String[]{String.valueOf(GameEngine.demoPlaysUsed)})).toString();
                        }
                        if (GameEngine.demoGameLimit != 0) {
                            demoText = new StringBuffer().append(demoText).append(Strings.getString(570360282)).toString();
                        }
                        if (GameEngine.demoTimeLimit > 0) {
                            demoText = new StringBuffer().append(demoText).append(FlagParser.format(Strings.getString(570360206), new String[]{String.valueOf(GameEngine.demoTimeLimit / 1000)})).toString();
                        }
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 816);
                        PopupScreen.showMessage(demoText, null, null);
                        dispatchFlag |= 1;
                        break;
                    case 35:
                        String upgradeText = GameEngine.demoUpgradePrompt;
                        upgradeText = FlagParser.replace(upgradeText, "|", "\n");
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 240);
                        PopupScreen.showMessage(upgradeText, null, null);
                        stackTop = 0;
                        dispatchFlag |= 1;
                        break;
                    case 36:
                        String timeoutStr = timeoutText;
                        timeoutStr = FlagParser.replace(timeoutStr, "|", "\n");
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 240);
                        PopupScreen.showMessage(timeoutStr, null, null);
                        stackTop = 0;
                        dispatchFlag |= 1;
                        break;
                    case 38:
                        String upsellStr = Strings.getString(570360178);
                        upsellStr = FlagParser.replace(upsellStr, "|", "\n");
                        upsellStr = FlagParser.replace(upsellStr, "%0s", playerName);
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 240);
                        PopupScreen.showMessage(upsellStr, null, null);
                        break;
                    case 39:
                    case 43:
                        PopupScreen.ready = false;
                        stackTop = 0;
                        break;
                    case 41:
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 816);
                        PopupScreen.showMessage(Strings.getString(570360239), null, null);
                        PopupScreen.ready = true;
                        stackTop = 0;
                        dispatchFlag |= 1;
                        break;
                    case 42:
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 816);
                        PopupScreen.showMessage(Strings.getString(570360240), null, null);
                        PopupScreen.ready = true;
                        stackTop = 0;
                        dispatchFlag |= 1;
                        break;
                    case 45:
                        String noDemoStr = new StringBuffer().append('\u000b').append(Strings.getString(570360092)).toString();
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 240);
                        PopupScreen.showMessage(noDemoStr, Strings.getString(570360191), null);
                        stackTop = 0;
                        dispatchFlag |= 1;
                        break;
                    case 46:
                        String playLimitStr = new StringBuffer().append('\u000b').append(Strings.getString(570360270)).append("\n").append('\u000b').append(Strings.getString(570360171)).toString();
                        playLimitStr = FlagParser.replace(playLimitStr, "%s", new StringBuffer().append(GameEngine.demoGameLimit).append("").toString());
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 240);
                        PopupScreen.showMessage(playLimitStr, Strings.getString(570360079), null);
                        stackTop = 1;
                        dispatchFlag |= 1;
                        break;
                    case 47:
                        String upgradeText2 = GameEngine.demoUpgradePrompt;
                        upgradeText2 = FlagParser.replace(upgradeText2, "|", "\n");
                        PopupScreen.setBounds(GameEngine.halfWidth, GameEngine.halfHeight, 0, 0, 240);
                        PopupScreen.showMessage(upgradeText2, null, null);
                        stackTop = 1;
                        dispatchFlag |= 1;
                        break;
                    default:
                        break;
                }
                if (stackTop > 0) {
                    dispatchFlag |= 2;
                }
                KeyInput.setSoftKeyLabels(dispatchFlag);
                PopupScreen.needsRepaint = true;
                GameEngine.firstPaint = true;
            } else {
                stackTop = 0;
                GameStateManager.enterState(nextState);
            }
        } while (nextState == 1);
        state = nextState;
    }

    public static void update(int dt) {
        PopupScreen.update(dt);
        int anyKey = KeyInput.prevKeys != 0 ? 1 : 0;
        int popupMode = PopupScreen.mode;
        boolean backKey = KeyInput.wasHeld(8388608);
        boolean selectKey = KeyInput.wasHeld(16777216);
        int nextState = 0;
        scrollX = baseX;
        scrollY = baseY;
        if (state >= 100) {
            nextState = GameStateManager.update(dt);
            if (GameEngine.featureFlags[2]) {
                GameEngine.demoExtraLimit += dt;
                if (GameEngine.demoTimeLimit > 0 && GameEngine.demoExtraLimit > GameEngine.demoTimeLimit) {
                    timeoutText = GameEngine.demoTimeExpPrompt;
                    nextState = 36;
                }
            }
        } else {
            if (backKey && stackTop > 0) {
                nextState = 1;
            }
            if (selectKey && menuState != null) {
                int selIdx = ((int[]) menuState[1])[3];
                int selItem = ((int[]) menuState[0])[selIdx];
                switch (state) {
                    case 18:
                        if (selItem == 570360277) {
                            nextState = 31;
                        } else if (selItem == 570360107) {
                            nextState = 20;
                        } else if (selItem == 570360289) {
                            nextState = 23;
                        } else if (selItem == 570360137) {
                            nextState = 25;
                        } else if (selItem == 570360076) {
                            nextState = 26;
                        } else if (selItem == 570360222) {
                            nextState = 37;
                        } else if (selItem == 570360302) {
                            nextState = 37;
                        } else if (selItem == 570360341) {
                            nextState = 46;
                        } else if (GameEngine.featureFlags[2] && selItem == -3) {
                            returnState = 1;
                            nextState = 35;
                        } else {
                            messages[0] = Strings.getString(570360309);
                            Game.nextState = 41;
                            nextState = 33;
                        }
                        break;
                    case 23:
                        if (selItem == 570360207) {
                            messages[0] = Strings.getString(570360243);
                            Game.nextState = 24;
                            nextState = 33;
                            break;
                        } else if (selItem == 570360229) {
                            boolean m = SoundPlayer.musicEnabled;
                            SoundPlayer.musicEnabled = !m;
                            if (m) {
                                SoundPlayer.stop();
                            } else {
                                SoundPlayer.play(184549881, false);
                            }
                        } else if (selItem == 570360136) {
                            SoundPlayer.sfxEnabled = !SoundPlayer.sfxEnabled;
                        }
                        showSettingsMenu(-5, selIdx);
                        break;
                    case 25:
                        switch (selItem) {
                            case 570360266:
                                nextState = 29;
                                break;
                            case 570360091:
                                nextState = 30;
                                break;
                        }
                        break;
                    case 31:
                        if (LevelBase.isUnlocked(selIdx)) {
                            nextState = GameEngine.featureFlags[2] ? 34 : 27;
                            SoundPlayer.stop();
                            GameStateManager.setLevelIndex(selIdx);
                        }
                        break;
                    case 32:
                        if (selItem == 570360101) {
                            messages[0] = Strings.getString(570360093);
                            Game.nextState = 100;
                            nextState = 33;
                        } else if (selItem == 570360137) {
                            nextState = 25;
                        } else if (selItem == 570360289) {
                            nextState = 23;
                        } else if (selItem == 570360083) {
                            messages[0] = Strings.getString(570360310);
                            if (GameEngine.featureFlags[2]) {
                                Game.nextState = 45;
                            } else {
                                Game.nextState = 18;
                            }
                            nextState = 33;
                        } else {
                            nextState = 103;
                        }
                        KeyInput.markReleased(-1);
                        break;
                }
                if (nextState != 0) {
                    pushState();
                }
                switch (state) {
                    case 4:
                        String lang = Strings.languageCodes[((int[]) menuState[1])[3]];
                        Strings.setLocale(lang);
                        GameEngine.applyLocale(lang);
                        nextState = 5;
                        break;
                    case 34:
                        SoundPlayer.stop();
                        if (GameEngine.featureFlags[2] && GameEngine.demoPlayLimit > 0 && !savedBonus) {
                            GameEngine.demoPlaysUsed--;
                            RecordStoreUtil.saveRecord(2, 1, new byte[]{(byte) GameEngine.demoPlaysUsed});
                        }
                        savedBonus = true;
                        nextState = 100;
                        break;
                    case 35:
                        nextState = 41;
                        break;
                    case 36:
                        returnState = 41;
                        nextState = 35;
                        break;
                    case 45:
                        nextState = 47;
                        break;
                    case 46:
                        nextState = 31;
                        break;
                    case 33:
                        if (selItem == 570360320) {
                            nextState = Game.nextState;
                        } else {
                            nextState = defaultNextState;
                        }
                        switch (nextState) {
                            case 18:
                            case 100: GameStateManager.exiting = true; break;
                        }
                        confirmFlag = (selItem == 570360320);
                        break;
                }
            }
            switch (state) {
                case 2:
                    state = 3;
                    break;
                case 3:
                    Strings.init();
                    font = new BitmapFont(144117412919247304L);
                    PopupScreen.font = font;
                    GameEngine.loadAppProperties();
                    GameEngine.setScreenSize(GameEngine.gameCanvas.getWidth(), GameEngine.gameCanvas.getHeight());
                    GameEngine.loadSettings();
                    PopupScreen.reset(0);
                    if (Strings.languageIndex == -1) {
                        nextState = 4;
                    } else {
                        nextState = 5;
                    }
                    break;
                case 5:
                    Strings.loadAll(Strings.loadIndex(622985475));
                    bigSprite = new Sprite(ResourceUtil.loadResource(33554806));
                    Strings.freeResource(33554806);
                    Strings.loadIndex(622985478);
                    Strings.loadIndex(622985479);
                    menuMusicStarted = false;
                    KeyInput.csk1OK = Strings.getString(570360159).toCharArray();
                    KeyInput.csk2Cancel = Strings.getString(570360361).toCharArray();
                    KeyInput.csk1Cancel = Strings.getString(570360168).toCharArray();
                    font = new BitmapFont(144117412919247304L);
                    PopupScreen.font = font;
                    nextState = 6;
                    break;
                case 7:
                case 8:
                    SoundPlayer.musicEnabled = confirmFlag;
                    if (SoundPlayer.musicEnabled) {
                        SoundPlayer.sfxEnabled = false;
                    }
                    nextState = 9;
                    break;
                case 9:
                    ticks += Math.min(dt, 200);
                    if (anyKey != 0) {
                        nextState = 12;
                    } else if (ticks > 1500) {
                        nextState = 10;
                    } else {
                        int t = ticks % 500 - 250;
                        scrollY = startY * (t * t) / 62500;
                        scrollX = GameEngine.screenWidth - centerX + centerX * (1500 - ticks) / 1500;
                        currentSprite = sprites[0];
                    }
                    break;
                case 10:
                    if (anyKey != 0) {
                        nextState = 12;
                    } else {
                        if (TimerPool.tick(1, dt)) {
                            ticks++;
                        }
                        if (ticks < sprites.length) {
                            currentSprite = sprites[ticks];
                        } else {
                            nextState = 11;
                        }
                    }
                    break;
                case 11:
                    if (anyKey != 0 || TimerPool.tick(1, dt)) {
                        nextState = 12;
                    }
                    break;
                case 12:
                    if (GameEngine.gameThreads[0] == null) {
                        nextState = 13;
                        PopupScreen.progress = 100;
                    } else {
                        int progress = 0;
                        if (loadTotal != 0) {
                            progress = (Strings.loadProgress + loadedCount) * 100 / (loadTotal + 1);
                        }
                        PopupScreen.progress = progress;
                    }
                    break;
                case 13:
                    if (anyKey != 0 || TimerPool.tick(1, dt)) {
                        bigSprite = null;
                        nextState = 14;
                    } else {
                        ticks += dt;
                    }
                    break;
                case 14:
                    if (popupMode == 6) {
                        nextState = 14;
                    }
                    break;
                case 17:
                    nextState = 18;
                    break;
                case 27:
                    SoundPlayer.stop();
                    nextState = 100;
                    break;
                case 28:
                    nextState = 20;
                    break;
                case 39:
                    GameEngine.platformUrl = playerName;
                    nextState = 43;
                    break;
                case 41:
                    if (KeyInput.wasHeld(16777216)) {
                        nextState = 43;
                    }
                    break;
                case 42:
                    if (KeyInput.wasHeld(16777216)) {
                        nextState = 43;
                    }
                    break;
            }
        }
        if (nextState != 0) {
            runStateMachine(nextState);
        }
        if (menuState != null) {
            ((int[]) updateArgs[0])[0] = dt;
            PanelDispatcher.dispatch(0, 3, updateArgs, menuState);
        }
    }

    public static void paint(Graphics g) {
        if (state >= 100) {
            GameStateManager.paint(g);
        } else {
            switch (state) {
                case 2:
                case 3:
                case 5:
                    ClipStack.resetClip(g);
                    ClipStack.fillScreen(g, 0);
                    g.setColor(0xFFFFFF);
                    g.drawString("...", GameEngine.halfWidth, GameEngine.halfHeight, 17);
                    break;
                case 9:
                case 10:
                case 11:
                    GameEngine.firstPaint = true;
                    if (currentSprite != null) {
                        currentSprite.draw(g, scrollX, scrollY);
                    }
                    break;
                case 12:
                    GameEngine.firstPaint = true;
                    bigSprite.draw(g, baseX, baseY);
                    break;
                case 13:
                    GameEngine.firstPaint = true;
                    g.setColor(0);
                    bigSprite.draw(g, baseX, baseY);
                    int sliceCount = (bigSprite.getHeight() * ticks << 2) / 1000 / 10 / 3 + 1;
                    for (int i = 0; i < 10; i++) {
                        int w = bigSprite.getWidth();
                        int yo = scrollY + bigSprite.getHeight() * i / 10;
                        for (int j = 0; j < sliceCount; j++) {
                            g.drawLine(scrollX, yo + j, scrollX + w, yo + j);
                        }
                    }
                    break;
            }
        }
        PopupScreen.paint(g);
        if (menuState != null) {
            paintArgs[0] = g;
            PanelDispatcher.dispatch(0, 2, paintArgs, menuState);
        }
    }
}
