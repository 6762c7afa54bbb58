/*
 * Translates a small fixed set of English interface phrases into one of ten languages, chosen by
 * the device's current locale. getString turns the locale into a string such as "ja_JP" and picks
 * a table only on an exact match. A per-language helper then scans that table's rows, each a pair
 * of English phrase and translation, for a case-insensitive match. When no table or row matches,
 * the English input is returned unchanged, so an unknown phrase or locale shows in English.
 */
package com.norrelio.adapi.android;

import android.content.Context;
import android.util.Log;

/**
 * MultiLangStrings methods.
 * Designed to show a String and auto translate it based on the current locale
 */
public class MultiLangStrings {
    /**
     * Column 0 is the English lookup key and column 1 its translation; a phrase added here must
     * also be added to every other table, or that locale falls back to English for it.
     */
    static String[][] esTable = {
            new String[]{"Welcome", "Bienvenido"},
            new String[]{"Basic settings", "Configuración básica"},
            new String[]{"Start in %1$ds", "Inicio en %1$d segundos"},
            new String[]{"Login failed", "Registro falló"},
            new String[]{"Password is not correct", "Contraseña incorrecta"},
            new String[]{"Password", "Contraseña"}};

    /**
     * All ten tables list the same six phrases in the same order, though lookup goes by key, not
     * by position.
     */
    static String[][] jaTable = {
            new String[]{"Welcome", "ようこそ"},
            new String[]{"Basic settings", "基本設定"},
            new String[]{"Start in %1$ds", "%1$d秒後に開始"},
            new String[]{"Login failed", "ログインに失敗しました"},
            new String[]{"Password is not correct", "パスワードが正しくありません"},
            new String[]{"Password", "パスワード"},
    };

    static String[][] ptTable = {
            new String[]{"Welcome", "Bem-vindo"},
            new String[]{"Basic settings", "Configurações Básicas"},
            new String[]{"Start in %1$ds", "Começar em %1$d segundos"},
            new String[]{"Login failed", "Registro falhou"},
            new String[]{"Password is not correct", "Senha incorrecta"},
            new String[]{"Password", "Senha"},
    };

    static String[][] cnTable = {
            new String[]{"Welcome", "欢迎"},
            new String[]{"Basic settings", "基本设置"},
            new String[]{"Start in %1$ds", "%1$d秒后开始"},
            new String[]{"Login failed", "登录失败"},
            new String[]{"Password is not correct", "密码错误"},
            new String[]{"Password", "密码"},
    };

    static String[][] twTable = {
            new String[]{"Welcome", "歡迎"},
            new String[]{"Basic settings", "基本設定"},
            new String[]{"Start in %1$ds", "%1$d秒後開始"},
            new String[]{"Login failed", "登入失敗"},
            new String[]{"Password is not correct", "密碼錯誤"},
            new String[]{"Password", "密碼"},
    };

    static String[][] deTable = {
            new String[]{"Welcome", "Willkommen"},
            new String[]{"Basic settings", "Grundeinstellungen"},
            new String[]{"Start in %1$ds", "Beginnt in %1$d Sek."},
            new String[]{"Login failed", "Anmeldung fehlgeschlagen"},
            new String[]{"Password is not correct", "Das Passwort ist nicht korrekt"},
            new String[]{"Password", "Passwort"},
    };

    static String[][] frTable = {
            new String[]{"Welcome", "Bienvenue"},
            new String[]{"Basic settings", "Réglages de base"},
            new String[]{"Start in %1$ds", "Commence dans %1$d s"},
            new String[]{"Login failed", "Connexion échouée"},
            new String[]{"Password is not correct", "Le mot de passe est incorrect"},
            new String[]{"Password", "Mot de passe"},
    };

    static String[][] nlTable = {
            new String[]{"Welcome", "Welkom"},
            new String[]{"Basic settings", "Basisinstellingen"},
            new String[]{"Start in %1$ds", "Start i %1$ds"},
            new String[]{"Login failed", "Inloggen mislukt"},
            new String[]{"Password is not correct", "Wachtwoord is niet correct"},
            new String[]{"Password", "Wachtwoord"},
    };

    static String[][] ruTable = {
            new String[]{"Welcome", "Добро пожаловать"},
            new String[]{"Basic settings", "Осн. настройки"},
            new String[]{"Start in %1$ds", "Старт через %1$d сек."},
            new String[]{"Login failed", "Авторизация неудачна"},
            new String[]{"Password is not correct", "Неправильный пароль"},
            new String[]{"Password", "Пароль"},
    };

    static String[][] arTable = {
            new String[]{"Welcome", "مرحبًا"},
            new String[]{"Basic settings", "الإعدادات الأساسية"},
            new String[]{"Start in %1$ds", "البدء في %1$d ثانية"},
            new String[]{"Login failed", "فشل تسجيل الدخول"},
            new String[]{"Password is not correct", "كلمة المرور غير صحيحة"},
            new String[]{"Password", "كلمة المرور"},
    };

    /**
     * The string argument is the English phrase used as the lookup key, not a resource id.
     */
    public static String getString(Context ctx, String string) {
        // Locale.toString gives language_COUNTRY, so only a full match counts. For "es_MX" or
        // plain "de" no branch applies, and "Password", for example, comes back in English; a
        // script or variant suffix also stops the match.
        String lang = ctx.getResources().getConfiguration().locale.toString();
        // Logs the locale at debug level on every call.
        Log.d("MultiLangStrings", "lang - " + lang);
        String result = null;

        if (lang == null) {
            // "en" matches no branch below, so this path returns the input.
            lang = "en";
        }

        // equalsIgnoreCase lets a differently cased form such as "ES_es" match as well.
        if (lang.equalsIgnoreCase("es_ES")) {
            result = getStringsForES(string);
        } else if (lang.equalsIgnoreCase("ja_JP")) {
            result = getStringsForJA(string);
        } else if (lang.equalsIgnoreCase("pt_BR")) {
            result = getStringsForPT(string);
        } else if (lang.equalsIgnoreCase("zh_CN")) {
            result = getStringsForZH(string);
        } else if (lang.equalsIgnoreCase("zh_TW")) {
            result = getStringsForTW(string);
        } else if (lang.equalsIgnoreCase("de_DE")) {
            result = getStringsForDE(string);
        } else if (lang.equalsIgnoreCase("fr_FR")) {
            result = getStringsForFR(string);
        } else if (lang.equalsIgnoreCase("nl_NL")) {
            result = getStringsForNL(string);
        } else if (lang.equalsIgnoreCase("ru_RU")) {
            result = getStringsForRU(string);
        } else if (lang.equalsIgnoreCase("ar_EG")) {
            // Arabic is picked only for the Egypt locale "ar_EG"; other Arabic locales get
            // English.
            result = getStringsForAR(string);
        }
        // An empty translation also falls back to the input; a null input matches no row and comes
        // back as null.
        return ((result == null || result.isEmpty()) ? string : result);
    }

    private static String getStringsForES(String string) {
        // Linear scan; if a key appeared twice, the first row would win.
        for (int i = 0; i < esTable.length; i++) {
            if (esTable[i][0].equalsIgnoreCase(string))
                return esTable[i][1];
        }
        return null;
    }

    private static String getStringsForJA(String string) {
        for (int i = 0; i < jaTable.length; i++) {
            if (jaTable[i][0].equalsIgnoreCase(string))
                return jaTable[i][1];
        }
        return null;
    }

    private static String getStringsForPT(String string) {
        for (int i = 0; i < ptTable.length; i++) {
            if (ptTable[i][0].equalsIgnoreCase(string))
                return ptTable[i][1];
        }
        return null;
    }

    /**
     * Maps zh_CN to cnTable, while zh_TW uses twTable through getStringsForTW.
     */
    private static String getStringsForZH(String string) {
        for (int i = 0; i < cnTable.length; i++) {
            if (cnTable[i][0].equalsIgnoreCase(string))
                return cnTable[i][1];
        }
        return null;
    }

    private static String getStringsForTW(String string) {
        for (int i = 0; i < twTable.length; i++) {
            if (twTable[i][0].equalsIgnoreCase(string))
                return twTable[i][1];
        }
        return null;
    }

    private static String getStringsForDE(String string) {
        for (int i = 0; i < deTable.length; i++) {
            if (deTable[i][0].equalsIgnoreCase(string))
                return deTable[i][1];
        }
        return null;
    }

    private static String getStringsForFR(String string) {
        for (int i = 0; i < frTable.length; i++) {
            if (frTable[i][0].equalsIgnoreCase(string))
                return frTable[i][1];
        }
        return null;
    }

    private static String getStringsForNL(String string) {
        for (int i = 0; i < nlTable.length; i++) {
            if (nlTable[i][0].equalsIgnoreCase(string))
                return nlTable[i][1];
        }
        return null;
    }

    private static String getStringsForRU(String string) {
        for (int i = 0; i < ruTable.length; i++) {
            if (ruTable[i][0].equalsIgnoreCase(string))
                return ruTable[i][1];
        }
        return null;
    }

    /**
     * Like the other helpers, returns null rather than the input, leaving the fallback to
     * getString.
     */
    private static String getStringsForAR(String string) {
        for (int i = 0; i < arTable.length; i++) {
            if (arTable[i][0].equalsIgnoreCase(string))
                return arTable[i][1];
        }
        return null;
    }

}
