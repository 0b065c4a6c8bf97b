/*
 * Callback interface whose single method receives a boolean playing state.
 */
package com.brivemex.appleslivewallpaper;

public interface OnPostExecuteEventListener {
    public void OnPostExecute(boolean isPlaying);
}
