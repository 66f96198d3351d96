/*
 * Keeps the on-device layout of template campaigns: under one root in the app's files directory,
 * each campaign has an archive "<id>.zip" and a folder "<id>" holding the unpacked page, whose
 * entry is index.html. init must run before the other methods; isReadyForDisplay and delete return
 * false or do nothing while the root is unset.
 */
package com.dorbevex.android.internal.network;

import android.content.Context;

import com.dorbevex.android.internal.object.campaigns.Campaign;

import java.io.File;

/**
 * Where the template campaigns' archives and unpacked pages live on the device.
 */
public final class InAppTemplateManager {
    private static final String INDEX = "index.html";
    /**
     * Volatile so a root set by init on one thread is seen by others; null until init runs.
     */
    private static volatile File root;

    private InAppTemplateManager() {
    }

    public static void init(Context context) {
        root = new File(context.getFilesDir(), "inapp_templates");
        // mkdirs returns false if the folder already exists, which is fine here.
        root.mkdirs();
    }

    /**
     * Campaign "abc" maps to "abc.zip" inside the root.
     */
    public static File getZipFile(String campaignId) {
        return new File(root, campaignId + ".zip");
    }

    public static File getOutFolder(String campaignId) {
        return new File(root, campaignId);
    }

    /**
     * True once the campaign's page is unpacked.
     */
    public static boolean isReadyForDisplay(Campaign campaign) {
        // Ready only when index.html exists as a regular file in the campaign's folder.
        return root != null && campaign != null && new File(getOutFolder(campaign.getIdentifier()), INDEX).isFile();
    }

    public static String getIndexUrl(String campaignId) {
        return "file://" + new File(getOutFolder(campaignId), INDEX).getAbsolutePath();
    }

    public static void delete(String campaignId) {
        if (root == null) {
            return;
        }
        getZipFile(campaignId).delete();
        deleteRecursively(getOutFolder(campaignId));
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty directory;
     * listFiles returns null for a plain file or a missing path, which ends the recursion.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
