/*
 * Activity that takes all its behaviour from GTActivity and adds nothing.
 */
package org.cocos2dx.lua;

import com.fendezo.app.activity.GTActivity;

public class AppActivity extends GTActivity {
}
