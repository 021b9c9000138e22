/*
 * Keeps the stitching screen's state in a ViewModel so it survives activity recreation: input,
 * output and temp paths, preview and result lists, per-item settings, pending work, progress,
 * cancel flag and result intent. Nothing is selected at the start (-1).
 */
package com.melvilin.mapstitch;

import android.app.PendingIntent;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StitchViewModel2 extends ViewModel {
    public int selectedIndex = -1;
    public String[] inputPaths = null;
    public String[] outputPaths = null;
    public ArrayList previewList = new ArrayList();
    public ArrayList resultList = new ArrayList();
    public MapstitchSettings[] settings = null;
    public boolean hasPending;
    public List pendingList = new LinkedList();
    public int progressCount = 0;
    public boolean autoDelete = true;
    public String[] tempPaths = null;
    public boolean cancelled = false;
    public PendingIntent resultIntent = null;
    public String savedName;
    public int state = 1;


    public StitchViewModel2() {
    }
}
