package a.i.a;

import android.app.Activity;

/**
 * Base class of DNote and NoteV: a plain Activity.
 */
public class e extends Activity {
}
