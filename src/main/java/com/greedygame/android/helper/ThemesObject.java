/*
 * Plain holder for one cached theme record as CampaignManager reads and writes it through
 * DungeonMaster. It holds a theme ID and a random ID (the two dash-separated halves of a server
 * theme ID), an expiry time, extras and a row ID.
 */
package com.greedygame.android.helper;

public class ThemesObject
{
    private String themeID;
    private String randomID;
    private long   expiryAt;
    private String extras;
    /**
     * The row ID that deleteTheme receives through getID. It stays 0 for objects built with the
     * no-arg constructor, as setActiveTheme does before addTheme.
     */
    private int    dungeonID;

    public ThemesObject (){}

    public ThemesObject ( int id, String themeId, String randomID, long expiryAt, String extras )
    {
        this.dungeonID = id;
        this.themeID = themeId;
        this.randomID = randomID;
        this.expiryAt = expiryAt;
        this.extras = extras;
    }

    public void setThemeID ( String themeID )
    {
        this.themeID = themeID;
    }

    public void setRandomID ( String randomID )
    {
        this.randomID = randomID;
    }

    public void setExtras ( String extras )
    {
        this.extras = extras;
    }

    public void setExpiryAt ( long expiryAt )
    {
        this.expiryAt = expiryAt;
    }

    public String getThemeID ()
    {
        return themeID;
    }

    public String getRandomID ()
    {
        return randomID;
    }

    public String getExtras ()
    {
        return extras;
    }

    public long getExpiryAt ()
    {
        return expiryAt;
    }

    public int getID ()
    {
        return dungeonID;
    }

    public void setID ( int id )
    {
        this.dungeonID = id;
    }
}
