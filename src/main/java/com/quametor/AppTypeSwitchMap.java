/*
 * Maps each AppConfig.AppShowType ordinal to a case number 1 to 6, so a switch over the enum can
 * branch on fixed small integers; unlisted constants keep 0.
 */
package com.quametor;

class AppTypeSwitchMap {
    static final int[] $SwitchMap$com$quametor$AppConfig$AppShowType = new int[AppConfig.AppShowType.values().length];

    static {
        // Each entry has its own try, so a constant missing at run time leaves only its slot at 0.
        try {
            $SwitchMap$com$quametor$AppConfig$AppShowType[AppConfig.AppShowType.orz.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$quametor$AppConfig$AppShowType[AppConfig.AppShowType.omg.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$quametor$AppConfig$AppShowType[AppConfig.AppShowType.kk.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$quametor$AppConfig$AppShowType[AppConfig.AppShowType.ss.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$quametor$AppConfig$AppShowType[AppConfig.AppShowType.ama.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$quametor$AppConfig$AppShowType[AppConfig.AppShowType.tn.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
    }

    AppTypeSwitchMap() {
    }
}
