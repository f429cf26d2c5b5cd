/*
 * Copies the host's current step, index, name, trigger settings and message type once, at
 * construction, together with the three display flags the caller passes. Nothing updates the
 * fields afterwards, so a new Step is needed after the host moves on.
 */
package app.promo;

import promotion.CampaignEnums;

/**
 * A snapshot of a walkthrough's current step for the power-mode panels: the step, its position
 * and campaign, and how the panel should show it.
 */
public class Step {
    public abbi.io.abbisdk.Step data;
    public int index;
    public String campaignName;
    public String linkedCampaignName;
    public CampaignEnums.LaunchType launchType;
    public MessageType messageType;
    public boolean completed;
    public boolean details;
    public boolean visible;

    /**
     * host and host.getConfig() are dereferenced without checks, so either being null throws a
     * NullPointerException here.
     */
    public Step(ActionHost host, boolean completed, boolean hasDetails, boolean visible) {
        this.data = host.getCurrentStep();
        this.index = host.getCurrentStepIndex();
        this.campaignName = host.getName();
        // linkedCampaignName holds the triggering campaign's id from the config, not a name.
        this.linkedCampaignName = host.getConfig().getTriggeringCampaignId();
        this.launchType = host.getConfig().getTriggerType();
        this.messageType = host.getType();
        this.completed = completed;
        this.details = hasDetails;
        this.visible = visible;
    }

    public abbi.io.abbisdk.Step getData() {
        return data;
    }

    public int getIndex() {
        return index;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public String getLinkedCampaignName() {
        return linkedCampaignName;
    }

    public CampaignEnums.LaunchType getLaunchType() {
        return launchType;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean hasDetails() {
        return details;
    }

    public boolean isVisible() {
        return visible;
    }
}
