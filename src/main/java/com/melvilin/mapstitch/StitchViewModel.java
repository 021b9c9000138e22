/*
 * Keeps an item list, a position, a loaded flag and a mode in a ViewModel, so they outlive
 * configuration changes.
 */
package com.melvilin.mapstitch;

import androidx.lifecycle.ViewModel;

import java.util.LinkedList;
import java.util.List;

public class StitchViewModel extends ViewModel {
    public List items = new LinkedList();
    public int index = 0;
    public boolean loaded = false;
    public int mode = 1;

    public StitchViewModel() {
    }
}
