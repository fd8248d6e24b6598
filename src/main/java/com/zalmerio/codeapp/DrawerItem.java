package com.zalmerio.codeapp;

/**
 * One drawer entry: its title and the drawable id of its icon. MainActivity picks the screen by
 * the title.
 */
public class DrawerItem {

    String itemName;
    int imgResID;

    public DrawerItem(String itemName, int imgResID) {
        this.itemName = itemName;
        this.imgResID = imgResID;
    }

    public String getItemName() {
        return itemName;
    }

    public int getImgResID() {
        return imgResID;
    }

    /** MainActivity logs the entries. */
    @Override
    public String toString() {
        return itemName;
    }
}
