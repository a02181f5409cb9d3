/*
 * Keeps saved sentences in a local SQLite table, shows them in a list, and hands a picked sentence
 * back to the screen that opened this one. onCreate loads every row through getListView, which
 * runs queryData and gives the resulting list to MyListAdapter. insertDB and delItem write to the
 * database and then change that same list object, so the adapter redraws without a reload. The
 * search button rebuilds the list from a substring query. Tapping a row's text returns it under
 * Common.RESULT_SELECT with RESULT_OK and closes the screen.
 */
package com.zb.myvoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class FavoriteSearch extends Activity {
	/**
	 * These names must match the columns written out in WordDBHelper's CREATE TABLE statement.
	 */
	final String COL_TXT 			= "sentence";
	final String COL_ID 			= "_id";
	final String TBL_NAME 			= "favorite";
	
	ListView 	mList 				= null; 
	EditText 	mSearchTxt 			= null;
	
	WordDBHelper mHelper 			= null;
	SQLiteDatabase mDb 				= null;
	
	MyListAdapter mMyListAdapter 	= null;
	/**
	 * The adapter holds this same list object, so changes made here show up after
	 * notifyDataSetChanged.
	 */
	ArrayList<FavItem> mFavList 	= null;
	
	class FavItem {
		int mId;
		String mSentence; 
		
		/**
		 * constructor
		 * @param aId
		 * @param aSentence
		 */
		FavItem(int aId, String aSentence) {
			this.mId = aId;
			this.mSentence = aSentence;
		}//end of constructor
	}//end of inner class

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite);

		((Button)findViewById(R.id.addBtn)).setOnClickListener(mClickListener);
		((Button)findViewById(R.id.searchBtn)).setOnClickListener(mClickListener);
		mSearchTxt = (EditText)findViewById(R.id.searchTxt);
		
		mHelper = new WordDBHelper(this);
		getListView(null, false);
		
		// A caller can pass a sentence under Common.REGISTER_MESSGAGE to open the add dialog
		// already filled in; a null or empty extra skips the dialog.
		final String msg = getIntent().getStringExtra(Common.REGISTER_MESSGAGE);
		if( msg != null && msg.length() > 0) {
			viewDialog(msg);
		}//end of if
	}//end of method
	
	@Override
	public void onResume() {
		super.onResume();
	}//end of method
	
	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.addBtn: {
				viewDialog(null);
			}break;
			case R.id.searchBtn: {
				// An empty search box lists every row, because queryData drops the where clause
				// for empty text.
				final String query= mSearchTxt.getEditableText().toString();
				getListView(query, true);
			}break;
			}//end of switch
		}//end of method
	};//end of class
	
	private void viewDialog(String msg) {
		final LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.addfav, null);
		final EditText edit = (EditText)linear.findViewById(R.id.addtext);
		edit.requestFocus();
		final InputMethodManager ipm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		ipm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
		if( msg != null && msg.length() > 0) {
			edit.setText(msg);
		}
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.txtAddFavorite)
		.setView(linear)
		.setPositiveButton(R.string.txtInsert, new DialogInterface.OnClickListener(){
			public void onClick (DialogInterface arg0, int arg1) {
				final String addTxt = edit.getText().toString();
				// Empty input is ignored here, and duplicates are turned away later in insertDB.
				if(addTxt.length() > 0) {
					insertDB(addTxt);
				}//end of if
			}//end of method
		})
		.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
			// Nothing to do; the dialog closes by itself.
			public void onClick(DialogInterface dialog, int which) {
			}//end of method
		})
		.show();
	}//end of method

	/**
	 * --------------------------------------------------------
	 * delete to DB method
	 * --------------------------------------------------------
	 */
	private void delItem(final int id) {
		// Ids below zero are rejected before the database is touched.
		if(id < 0) {
			return;
		}//end of if
		
		final String SQL = "DELETE from "+TBL_NAME+" where "+COL_ID+" = '"+id+"'";
		
		mDb = mHelper.getWritableDatabase();
		mDb.execSQL(SQL);
		mHelper.close();
		
		// The break after the removal is required: running the for-each loop on after the list has
		// changed would throw ConcurrentModificationException.
		for(FavItem item:mFavList) {
			if(item.mId == id) {
				mFavList.remove(item);
				break;
			}//end of if
		}//end of for
		mMyListAdapter.notifyDataSetChanged();
	}//end of method
	
	/**
	 * --------------------------------------------------------
	 * Insert to DB method
	 * --------------------------------------------------------
	 */
	private void insertDB(final String txt) {
		if(txt == null || txt.length() == 0) {
			return;
		}//end of if
		
		/**------------------------------------------------
		 * same sentence is exist then return
		 -------------------------------------------------*/
		ArrayList<FavItem> itemList = queryData(txt, false);
		if(itemList.size() > 0)
			return;

		mDb = mHelper.getWritableDatabase();
		final ContentValues row = new ContentValues();
		row.put(COL_TXT, txt);
		mDb.insert(TBL_NAME, null, row);
		mHelper.close();
		
		// The row is read back by its text to get the key SQLite gave it. It is appended even when
		// the list is showing search results.
		itemList = queryData(txt, false);
		if(itemList != null && itemList.size() > 0) {
			if(mFavList == null) {
				mFavList = queryData(txt, false);
			}//end of if
			mFavList.add(itemList.get(0));
			mMyListAdapter.notifyDataSetChanged();
		}//end of if
	}//end of method

	/**
	 * --------------------------------------------------------
	 * Query to DB method
	 * --------------------------------------------------------
	 */
	private ArrayList<FavItem> queryData(final String txt, boolean likeFlag) {
		ArrayList<FavItem> arFav = new ArrayList<FavItem>(); 
		mDb = mHelper.getReadableDatabase();
		String SQL = "SELECT "+COL_ID+", "+COL_TXT+" FROM "+TBL_NAME;
		String[] args = null;
		// Null or empty text lists every row. With likeFlag the text is wrapped for a substring
		// match, so "hi" becomes "%hi%" and matches "say hi now". Without likeFlag only the exact
		// sentence matches. The text is always bound as an argument.
		if(txt != null && txt.length() > 0) {
			if(likeFlag) {
				SQL += " where "+COL_TXT+" like ?";
				args = new String[] { "%"+txt+"%" };
			} else {
				SQL += " where "+COL_TXT+" = ?";
				args = new String[] { txt };
			}//end of if
		}//end of if
		
		final Cursor c = mDb.rawQuery(SQL, args);
		while (c.moveToNext()) {
			try {
				// A row whose key fails to parse is printed and skipped, so the result can hold
				// fewer items than the cursor.
				int id = Integer.parseInt(c.getString(0));
				arFav.add(new FavItem(id, c.getString(1)));
			} catch(Exception e) {
				e.printStackTrace();
			}//end of try catch
		}//end of while
		c.close();
		return arFav;
	}//end of method

	/**
	 * --------------------------------------------------------
	 * ListView adapter initial method
	 * --------------------------------------------------------
	 */
	class MyListAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		Context mCtx;
		ArrayList<FavItem> mFavList;
		int mLayout;
		
		public MyListAdapter(Context aCtx,
				int aLayout,
				ArrayList<FavItem> aFavList) {
			mCtx = aCtx;
			mInflater = (LayoutInflater)aCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mFavList = aFavList;
			mLayout = aLayout;
		}//end of constructor
		
		@Override
		public int getCount() {
			return mFavList.size();
		}//end of method

		@Override
		public Object getItem(int position) {
			return mFavList.get(position).mSentence;
		}//end of method

		@Override
		public long getItemId(int position) {
			// Returns the list position, not the database key; deletion reads mId from the item
			// instead.
			return position;
		}//end of method

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// pos is captured so that the listener acts on the row this view shows now. Views are
			// recycled, so the listener is attached again on every call.
			final int pos = position;
			if(convertView == null) {
				convertView = mInflater.inflate(mLayout, parent, false);
			}//end of if
			
			final TextView txt = (TextView) convertView.findViewById(R.id.favTxt);
			txt.setText(mFavList.get(pos).mSentence);
			
			View.OnClickListener rowClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch(v.getId()) {
						case R.id.delBtn: {
							delItem(mFavList.get(pos).mId);
						}break;
						case R.id.favTxt: {
							final Intent i = new Intent();
							// The chosen sentence goes back to the screen that started this one
							// for a result.
							i.putExtra(Common.RESULT_SELECT, mFavList.get(pos).mSentence);
							setResult(Activity.RESULT_OK, i);
							finish();
						}break;
					}//end of switch
				}//end of method
			};//end of OnClickListener
			
			((Button)convertView.findViewById(R.id.delBtn)).setOnClickListener(rowClickListener);
			((TextView)convertView.findViewById(R.id.favTxt)).setOnClickListener(rowClickListener);
			return convertView;
		}//end of method
	}//end of adapter
	
	private void getListView(String txt, boolean likeFlag) {
		mFavList = queryData(txt, likeFlag);
		mMyListAdapter = new MyListAdapter(this, R.layout.list, mFavList);
		mList = (ListView)findViewById(R.id.favorite);
		mList.setAdapter(mMyListAdapter);
	}//end of method
	
	/**
	 * --------------------------------------------------------
	 * SQLite initial method
	 * --------------------------------------------------------
	 */
	class WordDBHelper extends SQLiteOpenHelper {
		public WordDBHelper(Context context) {
			// The version is 1, and raising it runs onUpgrade.
			super(context, "Favorite.db", null, 1);
		}//end of constructor

		/**
		 * onCreate method
		 */
		public void onCreate(SQLiteDatabase db) {
			final String SQL = "CREATE TABLE "+TBL_NAME+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, sentence TEXT);";
			db.execSQL(SQL);
		}//end of method

		/**
		 * onUpgrade method
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards every saved favorite and leaves a new, empty table.
			final String SQL = "DROP TABLE IF EXISTS "+ TBL_NAME;
			db.execSQL(SQL);
			onCreate(db);
		}//end of method
	}//end of class
}//end of activity
