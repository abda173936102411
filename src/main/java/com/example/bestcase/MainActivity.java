/*
 * Drives a single screen that queries a remote office service over HTTP GET and shows the text it
 * returns. At start, three input fields are restored from private files. Button A, button B,
 * button C and the options menu each build a URL from httpurl and call geturl, which appends the
 * cleaned reply to retrnSTR; ShowTextView then displays it. Shared fields carry state between
 * clicks: clck picks the live or personal mode, BuBclck marks a found record, OKIsNo holds the
 * confirmed record number and MsgRtn holds the query tail sent by the confirmation dialog. Button
 * labels are also read back as state, so the order of clicks matters.
 */
package com.example.bestcase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MainActivity extends Activity {
	private Menu menu;
	MenuItem item1 = null;
	MenuItem item2 = null;
	MenuItem item3 = null;
	/**
	 * Accumulates reply text, because geturl appends to it; callers clear it before a fresh
	 * request, and ShowTextView displays it.
	 */
	String retrnSTR = "";
	/**
	 * Weighted length of the three inputs: hundreds for the first, tens for the second, units for
	 * the third. Lengths 10, 7 and 5 give 1075; lengths 10, 7 and 8 give 1078.
	 */
	int txtLong = 0;
	/**
	 * Concatenation of the three inputs saved after a successful lookup, compared later to detect
	 * edits.
	 */
	String txtStr = "";
	/**
	 * clck counts button A presses and its parity picks the mode; BuBclck is 1 once a lookup has
	 * returned a personal record.
	 */
	int clck = 0, BuBclck = 0;
	/**
	 * Query tail passed to the confirmation dialog; a length of 5, a bare record number, makes the
	 * dialog delete an appointment.
	 */
	String MsgRtn = "";
	/**
	 * Record number from the third field, set only when the three inputs are saved.
	 */
	String OKIsNo = "";
	String httpurl="https://clinic.example/office/";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Seeds the display buffer; the first geturl below appends the live page after this blank
		// line.
		retrnSTR=" \n";
		// ROM load data
		EditText EdTx = (EditText) findViewById(R.id.editText1);
		// A field left empty by a missing or empty file is highlighted yellow; txtLong is built
		// across the three loads as 100, 10 and 1 times each length.
		String s = loadROMFile("bestcase01");
		EdTx.setText(s);
		EdTx.setTextColor(Color.BLUE);
		if (s=="") EdTx.setBackgroundColor(Color.YELLOW);
		txtLong = s.length() * 100;
		EditText EdTx2 = (EditText) findViewById(R.id.editText2);
		s = loadROMFile("bestcase02");
		EdTx2.setText(s);
		EdTx2.setTextColor(Color.BLUE);
		if (s=="") EdTx2.setBackgroundColor(Color.YELLOW);
		txtLong = txtLong + s.length() * 10;
		EditText EdTx3 = (EditText) findViewById(R.id.editText3);
		s = loadROMFile("bestcase03");
		EdTx3.setText(s);
		EdTx3.setTextColor(Color.BLUE);
		if (s=="") EdTx3.setBackgroundColor(Color.YELLOW);
		txtLong = txtLong + s.length();
		LinearLayout LineLay2 = (LinearLayout) findViewById(R.id.LayoutSerach);
		// Hides the search layout so the screen opens on the live list fetched next.
		LineLay2.setVisibility(LineLay2.GONE);
		s = httpurl+"OnTimeOfficeCase.php";
		// Mode 1 keeps only the APP-marked parts of the page, through GetHtmAPP.
		geturl(s,1);
		ShowTextView();
		Button btC = (Button) findViewById(R.id.buttonC);
		btC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Button btB = (Button) findViewById(R.id.buttonB);
				Button btC = (Button) findViewById(R.id.buttonC);
				btB.setText("基本資料");
				EditText EdTx4 = (EditText) findViewById(R.id.editText4);
				EditText EdTx3 = (EditText) findViewById(R.id.editText3);
				// Field three is reset to the confirmed record number before any branch builds a
				// request from it.
				String s3 = OKIsNo;	EdTx3.setText(OKIsNo);
				String s4 = EdTx4.getText().toString();
				String b3 = btC.getText().toString();
				String s="";
				// The button's own label selects the action: delete an appointment, book one from
				// a four-digit MMDD date in field four, or otherwise look up appointments.
				if (b3=="刪除約診") {
					MsgRtn = OKIsNo;
					MsgboxReturn("刪除約診"+OKIsNo);
				}else if (b3=="預約" && s4.length()==4) {
					MsgRtn = OKIsNo;
					// For the date 0312, MsgRtn becomes the record number followed by
					// &wrt=on&txt3=appoint&Strmonth=03&Strday=12.
					MsgRtn = MsgRtn+"&wrt=on&txt3=appoint";
					MsgRtn = MsgRtn+"&Strmonth="+s4.substring(0,2);
					MsgRtn = MsgRtn+"&Strday="+s4.substring(2,4);
					MsgboxReturn("預約"+s4.substring(0,2)+"月"+s4.substring(2,4)+"日");
				}else{
					s = httpurl+"OfficeAppo.php?txt0="+s3;
					retrnSTR = "";	geturl(s,1);	ShowTextView();
					// If the reply lacks this marker, the date field is offered for booking;
					// otherwise the button switches to the delete label.
					if (retrnSTR.indexOf("網路約診") < 0) {
						btC.setText("預約");	SetEdTx4Visible();
					}else{ //刪除約診
						EdTx4.setVisibility(EdTx4.GONE);	btC.setText("刪除約診");
					}
				}
			}});
		Button btB = (Button) findViewById(R.id.buttonB);
		btB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { ButtonBOnClick(); }});
		Button btA = (Button) findViewById(R.id.buttonA);
		btA.setText("個人");
		btA.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { ButtonAOnClick(); }});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		item1 = menu.findItem(R.id.menu2P);
		item2 = menu.findItem(R.id.menu2M);
		item3 = menu.findItem(R.id.menupert);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu2P:
				// Menu items preset clck before ButtonAOnClick increments it: menu2P gives 2, an
				// even value that shows the live list, and menu2M gives 1, an odd value that shows
				// the personal form.
				clck = 1; ButtonAOnClick();	break;
			case R.id.menu2M:
				clck = 0; ButtonAOnClick();	break;
			case R.id.menupert:
				finish();					break;
			default:	break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows field four prefilled with today's date as MMDD in the GMT+08:00 zone; for example, 5
	 * March gives 0305.
	 */
	void SetEdTx4Visible(){
		EditText EdTx4 = (EditText) findViewById(R.id.editText4);
		EdTx4.setVisibility(EdTx4.VISIBLE);	EdTx4.setBackgroundColor(Color.YELLOW);
		Calendar c = Calendar.getInstance();
		TimeZone tz = TimeZone.getTimeZone("GMT+08:00");
		c.setTimeZone(tz);
		int days = c.get(Calendar.DAY_OF_MONTH );
		// Calendar months count from zero, hence the +1.
		int mons = c.get(Calendar.MONTH)+1;
		String s;
		if (mons<10){ s = "0"+mons; }else{s = "" + mons;}
		if (days<10){ s = s + "0"+days; }else{s = s + days;}
		EdTx4.setText(s);
	}
	
	/**
	 * Shows txt with confirm and cancel buttons; only confirm sends a request, built from MsgRtn,
	 * and the dialog can't be dismissed any other way.
	 */
	void MsgboxReturn(String txt){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(txt);
		alertDialog.setPositiveButton("確定",
			new DialogInterface.OnClickListener() {
			@Override	public void onClick(DialogInterface dialog, int which) {
				EditText EdTx4 = (EditText) findViewById(R.id.editText4);
				String s = "";
				int ln; Button btC = (Button) findViewById(R.id.buttonC);
				Button btB = (Button) findViewById(R.id.buttonB);
				ln =MsgRtn.length();
				// A five-character MsgRtn is a bare record number, so confirming deletes; the
				// longer booking and new-patient tails take the else branch.
				if (ln == 5){ //刪除約診
					btC.setText("預約");
					s= httpurl+"OfficeAppo.php?txt0="+MsgRtn;
					s =s+ "&del=1&txt3=appoint";
					SetEdTx4Visible();
				}else{
					// The 1078 length pattern together with this label marks a new-patient
					// registration, which is sent to OfficeTreat.
					if(txtLong == 1078 && btB.getText().toString() == "登錄新患者"){
						btB.setText("資料查詢");
						s= httpurl+"OfficeTreat.php?txt1="+MsgRtn;
					}else{
						btC.setText("刪除約診");
						s= httpurl+"OfficeAppo.php?txt0="+MsgRtn;
					}
					EdTx4.setVisibility(EdTx4.GONE);
				}
				// Clearing retrnSTR first makes the display show only this reply.
				retrnSTR = "";	geturl(s,1);	ShowTextView();
			}});
		alertDialog.setNegativeButton("取消",
			new DialogInterface.OnClickListener() {
				@Override	public void onClick(DialogInterface dialog, int which) {
				}});
		alertDialog.setCancelable(false);	alertDialog.show();
	}
	
	/**
	 * Looks up or registers a record from the three fields, then sets the button labels and
	 * BuBclck from markers in the reply.
	 */
	void ButtonBOnClick(){
		EditText EdTx4 = (EditText) findViewById(R.id.editText4);
		EdTx4.setVisibility(EdTx4.GONE);
		Button btB = (Button) findViewById(R.id.buttonB);
		ChangeLinear(0);
		EditText EdTx = (EditText) findViewById(R.id.editText1);
		String s1 = EdTx.getText().toString();
		EditText EdTx2 = (EditText) findViewById(R.id.editText2);
		String s2 = EdTx2.getText().toString();
		EditText EdTx3 = (EditText) findViewById(R.id.editText3);
		String s3 = EdTx3.getText().toString();
		// Recomputed from the current fields, since the user may have edited them after start.
		txtLong = s1.length()*100 + s2.length()*10 + s3.length() ;
		String s = "";
		Button btC = (Button) findViewById(R.id.buttonC);
		// With a record already found, a reply starting with the personal-data marker leads to the
		// treatment page, unless the fields differ from the saved txtStr.
		if (BuBclck ==1){
			int chk = retrnSTR.indexOf("個人基本資料");
			if (chk == 0) {
				EdTx3.setText(OKIsNo);
				s = httpurl+"OfficeTreat.php?txt0="+OKIsNo;
				btB.setText("基本資料");
				if (txtStr.equals(s1+s2+s3) == false) {
					btB.setText("資料查詢");
					// Returns before any request, leaving the display unchanged.
					retrnSTR = "";	return;
				}
			}else{
				s = httpurl+"OfficeSearch.php?txt1="+s1+"&txt2="+s2+"&txt0="+s3;
				btB.setText("門診紀錄");
			}
			btC.setVisibility(btC.VISIBLE); btC.setText("約診查詢");
		}else{
			btC.setVisibility(btC.GONE);
			// Before a record is found, this label and the 1078 pattern route to a confirmation
			// dialog; MsgRtn carries all fields, with field three sent as both txt4 and txt5.
			if(txtLong == 1078 && btB.getText().toString() == "登錄新患者"){
				MsgRtn = s1;	MsgRtn = MsgRtn+"&txt2="+s2;
				MsgRtn = MsgRtn+"&txt4="+s3;	MsgRtn = MsgRtn+"&txt5="+s3;
				MsgRtn = MsgRtn+"&msg=NewCase&chkbx=on&newcase=NewCase";
				s = "登錄新患者"+s3;
				MsgboxReturn(s);
				return;
			}else{
				s = httpurl+"OfficeSearch.php?txt1="+s1+"&txt2="+s2+"&txt0="+s3;
				btB.setText("資料查詢");
			}
		}
		retrnSTR = "";	geturl(s,1);
		// A reply starting with the personal-data marker counts as a hit.
		int chk = retrnSTR.indexOf("個人基本資料");
		if (chk == 0) {
			chk = retrnSTR.indexOf("新患者");
			// A new-patient marker found within the first 30 characters, after position 0, clears
			// field three.
			if ((chk > 0) && (chk < 30)) {
				s3 = "";
				EdTx3.setText(s3);
			}
			// Inputs are stored only on a first hit with lengths of exactly 10, 7 and 5, so the
			// next start restores them and gives txtLong 1075.
			if ((BuBclck == 0) && (s1.length() == 10) && (s2.length() == 7) && (s3.length() == 5)) {
				saveROMFile("bestcase01", s1);
				saveROMFile("bestcase02", s2);
				saveROMFile("bestcase03", s3);
				txtStr = s1+s2+s3;	OKIsNo = s3;
			}
			if (s3 !="") {
				BuBclck = 1;	btB.setText("門診紀錄");
				btC.setVisibility(btC.VISIBLE);
			}
		}else if ((txtLong == 1078) && (retrnSTR.indexOf("無此資料") == 0)) {
			BuBclck = 0; btB.setText("登錄新患者");	btC.setVisibility(btC.GONE);
		}else if ((retrnSTR.indexOf("有誤") > 0) || (retrnSTR.indexOf("無此資料") >= 0)) {
			BuBclck = 0; btB.setText("資料查詢");	btC.setVisibility(btC.GONE);
		}
		ShowTextView();
	}
	
	/**
	 * Toggles between the live list and the personal form, with each press incrementing clck;
	 * wrapping from 100 to 0 keeps the parity sequence unbroken.
	 */
	void ButtonAOnClick(){ //--即時/個人
		EditText EdTx4 = (EditText) findViewById(R.id.editText4);
		EdTx4.setVisibility(EdTx4.GONE);
		Button btA = (Button) findViewById(R.id.buttonA);
		Button btB = (Button) findViewById(R.id.buttonB);
		Button btC = (Button) findViewById(R.id.buttonC);
		btC.setVisibility(btC.GONE);
		retrnSTR = "";
		clck = clck+1;
		if (clck==100) clck = 0;
		if (clck%2 ==0){ //--OnTimeOfficeCase
			btA.setText("個人");
			geturl(httpurl+"OnTimeOfficeCase.php",1);
			ChangeLinear(2);
			BuBclck = 0;
		}else{
			ChangeLinear(0);
			btA.setText("即時");	btC.setText("約診查詢");
			// Inputs with the 1075 pattern run a lookup at once; otherwise a prompt for the three
			// fields is shown.
			if (txtLong ==1075) { ButtonBOnClick();
			}else{	btB.setText("資料查詢"); retrnSTR = "請輸入\n";
				retrnSTR = retrnSTR+"身分證(十碼)\n"+"\n";
				retrnSTR = retrnSTR+"出生日期(七碼)\n"+"\n";
				retrnSTR = retrnSTR+"病歷號碼(五碼)或Email\n";
				BuBclck = 0;
			}
		}
		ShowTextView();
	}
	
	void ShowTextView(){
		TextView TxVw = (TextView) findViewById(R.id.textview1);
		TxVw.setText(retrnSTR);
		// Every new text starts scrolled to the top.
		TxVw.setMovementMethod(new ScrollingMovementMethod());	
		TxVw.scrollTo(0, 0);
	}

	/**
	 * Removes every space from the URL, sends a GET, decodes the body as Big5 and appends it to
	 * retrnSTR, trimmed by GetHtmAPP when tpp is 1. Errors append a message instead of throwing.
	 */
	void geturl(String url,int tpp){ //--get www response
		int i1 = 0;
		i1 = url.indexOf(" ");
		while (i1 >= 0){
			if (i1 == 0) {
				url = ""+url.substring(1);
			}else {
				url = url.substring(0,i1) + url.substring(i1+1);
			}
			i1 = url.indexOf(" "); }
		HttpClient httpClient = new DefaultHttpClient();
		try{
			HttpGet request = new HttpGet(url);
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200){
				String data = EntityUtils.toString(response.getEntity(),"Big5");
				if (tpp == 1){
					retrnSTR = retrnSTR+GetHtmAPP(data)+"\n";
				}else{
					retrnSTR = retrnSTR+data+"\n";
				}
			}else{
				retrnSTR = retrnSTR+"(response Error) "+url+" \n";
			}
		}catch(Exception e){
			// A failed request whose URL contains @ after the first character appends an
			// email-sent notice and resets BuBclck.
			if (url.indexOf("@") > 0){
				retrnSTR = retrnSTR+"已寄出 Email, \n請由Email取得病歷號碼\n ";
				BuBclck = 0;
			}else{
				retrnSTR = retrnSTR+"(Exception Error) "+url+" \n"; }
		}finally{
			// Closes the client's connections on success and on failure.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Collects the text of each <!--APP:...--> comment, one per line, cleaned by GetHtmWrd. Each
	 * pass cuts the string just after the found --> position, so the next search starts past it.
	 * The loop stops when no marker remains or the first --> lies before the marker's text.
	 */
	String GetHtmAPP(String ss){
		String tt=""; String tp="";
		int i1=ss.indexOf("<!--APP:"); int i2=0;
		while (i1 > 0){ i2=ss.indexOf("-->");
			if (i2 > (i1+8) ){ tp=ss.substring(i1+8,i2);
				tp=GetHtmWrd(tp);	tt=tt+tp+"\n";
			}else { break; }
			ss=ss.substring(i2+1);
			i1=ss.indexOf("<!--APP:");
		} return tt;
	}
	
	/**
	 * Strips <...> tags, turns each &nbsp; into a space, removes newlines and collapses runs of
	 * spaces to one. For example, <b>A</b>&nbsp;&nbsp;B becomes A B.
	 */
	String GetHtmWrd(String ss){
		int i1=ss.indexOf("<");	int i2=ss.indexOf(">");
		// Stops when no < remains or the first > comes before it, so unmatched brackets end the
		// stripping.
		while ((i2 > i1) && (i1 > -1)){
			if (i1 == 0) {
				ss = ss.substring(i2+1);
			}else{
				ss = ss.substring(0,i1) + ss.substring(i2+1);
			}
			i1=ss.indexOf("<");	i2=ss.indexOf(">");
		}
		i1 = ss.indexOf("&nbsp;");
		while (i1 >= 0){
			if (i1 == 0) {
				ss = " "+ss.substring(6);
			}else {
				ss = ss.substring(0,i1) + " " + ss.substring(i1+6);
			}
			i1 = ss.indexOf("&nbsp;"); }
		i1 = ss.indexOf("\n");
		while (i1 >= 0){
			if (i1 == 0) {
				ss = ""+ss.substring(1);
			}else {
				ss = ss.substring(0,i1) + ss.substring(i1+1);
			}
			i1 = ss.indexOf("\n"); }
		i1 = ss.indexOf("  ");
		while (i1 >= 0){
			if (i1 == 0) {
				ss = " "+ss.substring(2);
			}else {
				ss = ss.substring(0,i1) + " " + ss.substring(i1+2);
			}
			i1 = ss.indexOf("  "); }
		return ss;
	}

	/**
	 * An argument of 0 shows both layouts, 1 shows only the search layout, 2 only the index
	 * layout, and any other value hides both.
	 */
	public void ChangeLinear(int ii){
		LinearLayout LineLay1 = (LinearLayout) findViewById(R.id.LayoutIndex);
		LinearLayout LineLay2 = (LinearLayout) findViewById(R.id.LayoutSerach);
		if (ii == 0){
			LineLay1.setVisibility(LineLay1.VISIBLE);
			LineLay2.setVisibility(LineLay2.VISIBLE);
		}else	if (ii == 1){
			LineLay1.setVisibility(LineLay1.GONE);
			LineLay2.setVisibility(LineLay2.VISIBLE );
		}else	if (ii == 2){
			LineLay1.setVisibility(LineLay1.VISIBLE);
			LineLay2.setVisibility(LineLay2.GONE);
		}else{
			LineLay1.setVisibility(LineLay1.GONE);
			LineLay2.setVisibility(LineLay2.GONE);
		}
	}
	
	/**
	 * Reads the whole private file named dat as Big5 text; a missing, empty or unreadable file
	 * gives an empty string.
	 */
	String loadROMFile(String dat) {
		FileInputStream fis;
		String s;
		try { fis =openFileInput(dat);
			int tot = fis.available();
			if (tot > 0) {
				byte[] buf =new byte[tot];	fis.read(buf);
				s = new String(buf,"Big5");
			}else {	s = "";	}
				fis.close();
		}	catch(FileNotFoundException e){s="";
		}	catch(IOException e){s="";	}
		return(s);
	}
	
	/**
	 * Overwrites the private file dat with data encoded as Big5; I/O failures are ignored.
	 */
	void saveROMFile(String dat,String data){
		FileOutputStream fos;
		try{fos=openFileOutput(dat,Context.MODE_PRIVATE);
			byte[] s=data.getBytes("Big5");
			fos.write(s);	fos.close();
		}	catch(FileNotFoundException e){
		}	catch(IOException e){}
	}
	
}
