/*
 * Declares the contract for a customer's link to one issue: the owning customer, the price and
 * download bookkeeping (state, progress, an in-progress flag and an attached ProgressBar), plus
 * int visibility values for single and subscription buttons and an update flag. Implementations
 * hold the state, and callers read it to drive the download UI.
 */
package com.evsalia.tabook.Interface;

import android.widget.ProgressBar;

import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.dbclasses.Issue;

public interface CustomerHasDocumentsInterface {

    public int getId();

    public void setId(int id);

    public CustomerInteface getCustomer();

    public void setCustomer(CustomerInteface customer);

    public Issue getIssue();

    public void setIssue(Issue issue);

    public double getPrice();

    public void setPrice(double price);

    public DownloadState getDownloadState();

    public void setDownloadState(DownloadState downloadState);

    public int getProgress();

    public void setProgress(int progress);

    public boolean getIsDownloading();

    public void setIsDownloading(boolean isDownloading);

    public ProgressBar getProgressBar();

    public void setProgressBar(ProgressBar progressBar);

    /**
     * No setter is declared for this value or for the menu item visibility below.
     */
    public int getProgressBarVisibility();

    public int getMenuItemVisibility();

    public void setState(DownloadState state);

    /**
     * Declared alongside getDownloadState and setDownloadState; this interface does not say how
     * the two pairs relate.
     */
    public DownloadState getState();

    public int getHideSingleButton();

    public void setHideSingleButton(int hide);

    public int getHideAboButton();

    public void setHideAboButton(int hide);

    public void setHasUpdate(boolean hasUpdate);

    public boolean isHasUpdate();
}
