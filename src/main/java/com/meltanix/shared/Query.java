/*
 * Builds a questionnaire screen for one entry from native data. onCreate first loads the entry's
 * query values, then lists the questions of the query and, for each one, reads its current value
 * and creates a preference that matches its type code. Edits and signature changes set changed.
 * When changed is set, onDestroy writes each selectable question's value back and then saves the
 * values for the entry. The questions list is shared by onCreate, onDestroy and onLongClick. A
 * long press on a text field shows that question's earlier inputs to choose from.
 */
package com.meltanix.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.meltanix.dnote.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Query extends PreferenceActivity implements  Preference.OnPreferenceChangeListener,
												          Preference.OnPreferenceClickListener,
												          View.OnLongClickListener {
	/**
	 * Entry key from the "rowid" extra, used to load and save this entry's query values.
	 */
	public int rowId;
	/**
	 * Query key from the "query" extra, sent with every per-question native call.
	 */
	public int queryId;
	/**
	 * Set by any preference change and by signature OK or delete; while it is false, onDestroy
	 * writes nothing.
	 */
	public boolean changed = false;
	/**
	 * Only questions that received a preference, in screen order.
	 */
	public List<Question> questions = new ArrayList<Question>();
	
	
 	/**
 	 * Holds the signature as a string and shows only its length in the summary; for a
 	 * 120-character string it shows the signatureLen text followed by ": 120". updateSummary is
 	 * called after each change of signature.
 	 */
 	public class SignaturePreference extends Preference {
		public String signature;
 		public SignaturePreference(Context context) {
 		   super(context);
 		}
 		public void updateSummary() {
 			this.setSummary( Query.this.getResources().getString(R.string.signatureLen) + ": " + signature.length() );
 		}
 	}


	/**
	 * type chooses the preference: 0 checkbox, 1 short text, 2 list, 3 multi-line text, 4
	 * signature, 99 header; queryId and historyQuestionId are set only for types 1 and 3, for the
	 * history lookup.
	 */
	public class Question {
		public Preference preference;
		public int questionId;
		public int type;
		public int queryId;
		public int historyQuestionId;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty screen created in code; each question adds one preference to it below.
		this.setPreferenceScreen(this.getPreferenceManager().createPreferenceScreen(this));
		this.setTitle("Query :: "+ getIntent().getStringExtra("title"));
		if (getActionBar()!=null) getActionBar().setDisplayHomeAsUpEnabled(true);

		// get data from intent
		rowId = getIntent().getIntExtra("rowid", 0);
		queryId = getIntent().getIntExtra("query", 0);
		
		// load query-values for entry
		long jni = JNI.prepare( "loadQValues" );
		JNI.paramInt(jni, "rowid", rowId);
		String json = JNI.getStr(jni);
		String err = JNI.finalize(jni);
		// An error here is only shown, and building the questions goes on.
		if (!err.isEmpty()) JNI.showError(Query.this, err);

		// build query
		questions.clear();
		try {
			// load questions for query
			jni = JNI.prepare( "listQuestions" );
			JNI.paramInt(jni, "query", queryId);
			json = JNI.getStr(jni);
			err = JNI.finalize(jni);
			if (!err.isEmpty()) throw new Exception(err);
			JSONArray rows = new JSONArray(json);
	
			// load values
			for (int r=0; r<rows.length(); r++) {
				JSONObject rdata = rows.getJSONObject(r);
				Question q = new Question();
				q.questionId = rdata.getInt("id");
				q.type = rdata.getInt("type");
				
				// Each value is read by query and question id, not by rowId; it relies on the
				// loadQValues call above having run first.
				jni = JNI.prepare("getQValue");
				JNI.paramInt(jni, "query", queryId);
				JNI.paramInt(jni, "question", q.questionId);
				String value = JNI.getStr(jni);
				err = JNI.finalize(jni);
				if (!err.isEmpty()) throw new Exception(err);
				
				switch (q.type) {
					case 0:  CheckBoxPreference cbox = new CheckBoxPreference(Query.this);
							 // The checkbox is ticked only for the exact value "X", the same
							 // marker that onDestroy writes back.
							 cbox.setChecked(value.equals("X"));
					   		 q.preference = cbox;
					 		 break;
					case 1:  EditTextPreference txt = new EditTextPreference(Query.this);
							 txt.setText(value);
							 // Short text answers are limited to 5 characters.
							 InputFilter[] flt = { new InputFilter.LengthFilter(5) };
							 txt.getEditText().setFilters(flt);
							 q.preference = txt;
							 txt.getEditText().setHint(R.string.longPress4History);
					  		 // A long press looks up this question's history through onLongClick.
					  		 txt.getEditText().setOnLongClickListener(this);  // show previously typed history
							 q.queryId = queryId;
							 q.historyQuestionId=q.questionId; 
							 break;
					case 2:  ListPreference lst = new ListPreference(Query.this);
					   		 // The choices come as one ';'-separated string that serves as both
					   		 // labels and stored values; "yes;no" gives two choices, and setValue
					   		 // selects the entry equal to the stored value.
					   		 String[] s = rdata.getString("items").split(";"); 
					         lst.setEntryValues( s );
					         lst.setEntries( s );
					         lst.setValue(value);
					         q.preference = lst;
					         break;
					case 3:  EditTextPreference mul = new EditTextPreference(Query.this);
							 mul.setText(value);
							 mul.getEditText().setLines(10);
							 mul.getEditText().setGravity(Gravity.TOP);
							 q.preference = mul;
							 mul.getEditText().setHint(R.string.longPress4History);
					  		 mul.getEditText().setOnLongClickListener(this);  // show previously typed history
							 q.queryId = queryId;
							 q.historyQuestionId=q.questionId; 
							 break;
					case 4:  SignaturePreference sgn = new SignaturePreference(Query.this);
							 sgn.setOnPreferenceClickListener(this);
							 sgn.signature = value;
							 sgn.updateSummary();
							 q.preference = sgn;
							 break;
					// The header is a list preference that cannot be selected, so onDestroy skips
					// it when saving.
					case 99: ListPreference hdr = new ListPreference(Query.this);
							 hdr.setSelectable(false);
							 q.preference = hdr;
				}

				// common properties for all questions
				if (q.preference!=null) {
					q.preference.setTitle( rdata.getString("title") );
					// Checkbox and header summaries repeat the title, the signature keeps its
					// length summary, and the other types show their value.
					switch (q.type) {
						case 0 :
						case 99: q.preference.setSummary( rdata.getString("title") );
								 break;
						case 4 : break;
						default: q.preference.setSummary( value );
					}
					// The shared listener sets changed and keeps the text and list summaries
					// current.
					q.preference.setOnPreferenceChangeListener( this );
					getPreferenceScreen().addPreference( q.preference );
					questions.add(q);
				}
			}
		}
		catch (Exception e) {
			// An error stops the build at that question; the questions already added stay on
			// screen.
			JNI.showException(Query.this, e);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		if (item.getItemId()==android.R.id.home)
			this.onBackPressed();
		return true;
	}
	
	
	// edit values changed (update summary)
	@Override
	public boolean onPreferenceChange( Preference preference, Object newValue ) {
        // Returning true lets the preference store the new value; checkbox summaries keep their
        // title.
        changed = true;
        
        if (preference instanceof EditTextPreference)
        	preference.setSummary( newValue.toString() );

        if (preference instanceof ListPreference)
        	preference.setSummary( newValue.toString() );

		return true;
	}


	@Override
	public boolean onPreferenceClick( Preference p ) {
		if (p instanceof SignaturePreference) {
			final SignaturePreference signaturePreference = (SignaturePreference)p;
			// The dialog edits a copy loaded from the stored string, and only OK or delete writes
			// back to the preference.
			final SignatureView signatureView = new SignatureView(this, null);
			signatureView.loadSignature(signaturePreference.signature);
			new AlertDialog.Builder(Query.this)
				.setTitle(R.string.signature)
				.setView(signatureView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						// OK without a new signature keeps the old one and leaves changed as it
						// was.
						if (!signatureView.signed) return;
				        changed = true;
						signaturePreference.signature = signatureView.data;
 				        signaturePreference.updateSummary();
					}
				  })
				 .setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
					        changed = true;
							// Delete stores an empty signature, which shows as length 0.
							signaturePreference.signature = "";
	 				        signaturePreference.updateSummary();
						}
					})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
			return true;
		}
		// Other preferences are not handled here.
		return false;
	}


	// save questionnaire if modified
	public void onDestroy() {
		super.onDestroy();
		// Saving happens on destroy, after super.onDestroy; errors are shown as toasts.
		if (!changed) return;
		
    	for ( int q=0; q<questions.size(); q++ ) {
    		Question quest = questions.get(q);
    		String value = null;
    		// Headers are not selectable and are skipped; a type outside 0 to 4 leaves value null
    		// and is not written.
    		if (quest.preference.isSelectable()) {
	    		switch (quest.type) {
	    			// A checkbox is stored as "X" or an empty string, matching how onCreate reads
	    			// it.
	    			case 0 : value = ((CheckBoxPreference)quest.preference).isChecked() ? "X" : "";
	    					 break;
	    			case 1 : value = ((EditTextPreference)quest.preference).getText();
				 			 break;
	    			case 2 : value = ((ListPreference)quest.preference).getValue();
				 			 break;
	    			case 3 : value = ((EditTextPreference)quest.preference).getText();
							 break;
	    			case 4 : value = ((SignaturePreference)quest.preference).signature;
							 break;
	    		}
    		
				// save value for question
	    		if (value!=null) {
					// One setQValue call per question; an error is shown and the loop goes on with
					// the next question.
					long jni = JNI.prepare( "setQValue" );
					JNI.paramInt(jni, "query", queryId);
					JNI.paramInt(jni, "question", quest.questionId);
					JNI.paramStr(jni, "value", value);
					JNI.getStr(jni);
					String err = JNI.finalize(jni);
					if (!err.isEmpty()) Toast.makeText(this, err, Toast.LENGTH_LONG).show();
	    		}
    		}
    	}
		
		// save query-values for document
		long jni = JNI.prepare( "saveQValues" );
		JNI.paramInt(jni, "rowid", rowId);
		String msg = JNI.getStr(jni);
		String err = JNI.finalize(jni);
		if (!err.isEmpty()) Toast.makeText(this, err, Toast.LENGTH_LONG).show();
		if (msg==null) msg = "";
		// The reply is shown as a toast even when it is empty.
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		
	}


	// show input history for text fields
	@Override
	public boolean onLongClick ( final View view ) {
		// find question for view
		Question quest = null;
    	for ( int q=0; q<questions.size(); q++ ) {
    		Question q2 = questions.get(q);
    		// Only types 1 and 3 hold an EditText, and the match is made by identity with the
    		// pressed view.
    		if ( (q2.type==1 || q2.type==3) && ((EditTextPreference)q2.preference).getEditText()==view ) {
    			quest = q2;
    			break;
    		}
    	}
    	// Returning false leaves the long press to the view's own handling.
    	if (quest==null) return false;
		
		// get history-list for question
		try {
			// History is keyed by query and question, as set on the question in onCreate.
			long jni = JNI.prepare( "getQueryHistory" );
			JNI.paramInt(jni, "query", quest.queryId);
			JNI.paramInt(jni, "question", quest.historyQuestionId);
			String json = JNI.getStr(jni);
			String err = JNI.finalize(jni);
			if (!err.isEmpty()) throw new Exception(err);
			JSONArray rows = new JSONArray(json);
			final String[] list = new String[rows.length()];
			for (int i=0; i<rows.length(); i++)
				list[i] = rows.getString(i);
		
			// show items in dialog
			new AlertDialog.Builder(Query.this)
				.setTitle(R.string.history)
				.setItems(list, new    DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
				        // The picked entry replaces the field's whole text.
				        dialog.dismiss();
						((EditText)view).setText(list[which]);
					}
				  })
				.setNeutralButton(android.R.string.cancel, null)
				.show();
		}
		catch (Exception e) {
			// On failure no dialog is shown, but the long press still counts as handled.
			JNI.showException(this, e);
		}
		
		// event handled
		return true;
	}

}
