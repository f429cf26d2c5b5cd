/*
 * Process-wide in-memory store for campaign data: a campaign list, campaign groups, promo screen
 * records with a backup copy, and custom labels, each replaced wholesale by its setter. Lookups
 * scan the lists linearly and return null when a list is unset or nothing matches. The shared
 * instance is created lazily on the first getInstance call.
 */
package app.promo;

import java.util.ArrayList;
import java.util.List;

import promotion.Campaign;

public class CampaignCache {

    public ArrayList<Campaign> campaignList;
    public ArrayList<CustomLabel> promoExtras = new ArrayList<>();
    public List<SettingsHolder> campaignGroups;
    public List<ScreenRecord> promoList;
    public List<ScreenRecord> promoListBackup;
    /**
     * Set lazily by getInstance; constructing CampaignCache directly gives a separate cache that
     * getInstance callers never see.
     */
    public static CampaignCache instance;

    /**
     * Replaces, in place, only the first campaign whose name equals c's name; an unset list or no
     * match leaves the cache unchanged.
     */
    public void replaceCampaign(Campaign c) {
        if (campaignList == null)
            return;

        for (int i =0; i < campaignList.size(); i++) {
            if (campaignList.get(i).getName().equals(c.getName())) {
                campaignList.set(i,c);
                break;
            }
        }
    }

    public static CampaignCache getInstance() {
        if (instance == null)
            instance = new CampaignCache();
        return instance;
    }

    public void setPromoExtras(ArrayList<CustomLabel> list) {
        promoExtras = list;
    }

    /**
     * Despite the name, returns the first match by id, or null when the list is unset or no id matches.
     */
    public Campaign findCampaignByName(String name) {

        if (campaignList == null) {
            return null;
        }

        for (Campaign c : campaignList) {
            if (c.getId().equals(name)) {
                return c;
            }
        }

        return null;
    }

    /**
     * Matches each group's screen name against id, skipping null groups and null screen names; a
     * null id returns null before the list is checked.
     */
    public SettingsHolder findCampaignById(String id) {

        if (id == null) {
            return null;
        }

        if (campaignGroups == null) {
            return null;
        }

        for (int i = 0; i < campaignGroups.size(); i++) {
            SettingsHolder group = campaignGroups.get(i);
            if (group != null && group.getScreenName() != null && group.getScreenName().equals(id)) {
                return campaignGroups.get(i);
            }
        }

        return null;
    }

    public void setCampaignList(ArrayList<Campaign> list) {
        campaignList = list;
    }


    public void setCampaignGroups(List<SettingsHolder> list) {
        campaignGroups = list;
    }

    public void setPromoList(List<ScreenRecord> list) {
        promoList = list;
    }
    public void setPromoListBackup(List<ScreenRecord> list) {
        promoListBackup = list;
    }
    public ArrayList<Campaign> getCampaignList() {
        return campaignList;
    }


    public List<ScreenRecord> getPromoListBackup() {
        return promoListBackup;
    }


    public ArrayList<CustomLabel> getPromoExtras() {
        return promoExtras;
    }
    public List<SettingsHolder> getCampaignGroups() {
        return campaignGroups;
    }
    public List<ScreenRecord> getPromoList() {
        return promoList;
    }
}
