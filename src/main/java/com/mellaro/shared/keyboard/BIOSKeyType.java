package com.mellaro.shared.keyboard;

/** The keys HomeFragment's BIOS menu offers; the ordinal is the menu item's id and order. */
public enum BIOSKeyType {
    Del, Esc, F1, F2, F8, F10, F12, CtrlAltEsc, CtrlAltDel, Alt, CommandR, CommandOptionR
}
