package com.torvirex.Camly.utils.view;

/**
 * A view in the editor's centre that EditActivity tells when the activity resumes.
 */
public interface Ressumed {
    void onResume();
}
