/*
 * Lists registered users read from a CSV file on external storage, and lets the user filter the
 * list as they type, edit a user in a dialog or delete one after confirming. Every read goes
 * through parseWithSettings, which returns rows with their columns in a fixed order; deleted users
 * stay in the file with their id prefixed by "-" and are skipped when listing. Edits and deletes
 * run in AsyncTasks. Each re-reads every row into list_show_users_invisible, changes the matching
 * row, then rewrites the whole file by truncating it to a header and appending all rows, after
 * which the list is reloaded. The date of birth is picked through a managed DatePickerDialog whose
 * result goes to the TextView last stored in txtDateText.
 */
package alrimex.com.bioscan;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.opencsv.CSVWriter;
import com.univocity.parsers.common.processor.RowListProcessor;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import alrimex.com.bioscan.helper.CountryRegister;

public class ViewUsers extends AppCompatActivity {
    /**
     * Recreated before each parse, because parseWithSettings attaches a new row processor and
     * header setting to whatever settings object it is given.
     */
    CsvParserSettings parserSettings;
    ListView lvUsers;
    MyUsersAdapter dataUsersAdapter = null;
    /**
     * Rows currently listed, excluding deleted users; the adapter is built over this list, and the
     * edit and delete handlers look users up in it by adapter position.
     */
    ArrayList<CountryRegister> list_show_users = new ArrayList<CountryRegister>();
    /**
     * Rewrite buffer holding every row of the file, including rows already marked deleted, so that
     * rewriting the file keeps them; cleared at the start of each delete or update.
     */
    ArrayList<CountryRegister> list_show_users_invisible = new ArrayList<CountryRegister>();
    Context context;
    ProgressDialog pd;
    EditText edtFilterUser;
    ArrayAdapter<String> adapter_gender;
    ArrayList<String>listGenderName=new ArrayList<>();
    /**
     * Target of the date picker's result; it is assigned when the date of birth field of an edit
     * dialog is tapped, before the user can confirm a date.
     */
    TextView txtDateText;
    /**
     * Today's date as captured in onCreate, used as the picker's starting date; month is 0-based
     * as Calendar returns it.
     */
    int year,month,day;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_users);
        context=this;
        pd=new ProgressDialog(this);
        lvUsers=findViewById(R.id.lvUsers);
        edtFilterUser=findViewById(R.id.edtFilterUser);
        // Fixed choices offered by the gender picker in the edit dialog, shown through
        // adapter_gender.
        listGenderName.add("Male");
        listGenderName.add("Female");
        listGenderName.add("Other");
        adapter_gender = new ArrayAdapter<String>(context, R.layout.simple_textview, listGenderName);
        Calendar calendar=Calendar.getInstance();
        year=calendar.get(Calendar.YEAR);
        month=calendar.get(Calendar.MONTH);
        day=calendar.get(Calendar.DAY_OF_MONTH);
        // Loads the list once at startup; later reloads happen only after a delete or update
        // finishes.
        ReadUsersList();
    }
    private void ReadUsersList() {
        // Cleared first so that a reload after an edit or delete does not append the rows a second
        // time.
        list_show_users.clear();
        dataUsersAdapter=null;
        // A missing file means nobody is registered yet; only a toast is shown and no adapter is
        // set.
        if(!(new File(Environment.getExternalStorageDirectory() + File.separator +getString(R.string.folderName)+File.separator+"bioscan.csv").exists())){
            showToast("No users found. Please register user");
        }
        else {
            parserSettings = new CsvParserSettings();
            parserSettings.getFormat().setLineSeparator("\n");
            // Selecting columns by header name fixes the row indexes used below (row[0] id through
            // row[9] fingerprint, with dob at 7 and gender at 8), whatever order the columns have
            // in the file.
            parserSettings.selectFields("id","name","surname","address","mobile","email","designation","dob","gender","fingerPrintArray");
            try {
                List<String[]> allRows = parseWithSettings(parserSettings, getString(R.string.folderName)+File.separator+"bioscan.csv");
                for (String[] row :allRows) {
                    // ids starting with "-" mark deleted users
                    if(!row[0].startsWith("-")) {
                        try {
                            // The fingerprint column holds Base64 text without line breaks and is
                            // decoded back to bytes here.
                            list_show_users.add(new CountryRegister(row[0],row[1],row[2],row[3],row[4],row[5],row[6],row[7],row[8],Base64.decode(row[9], Base64.NO_WRAP)));
                        }
                        catch(Exception ex){
                            // If decoding or reading the row throws, the user is still listed,
                            // with an empty fingerprint array.
                            list_show_users.add(new CountryRegister(row[0],row[1],row[2],row[3],row[4],row[5],"",row[7],row[8],new byte[0]));
                        }
                    }
                }
                if(list_show_users.size()>0) {
                    dataUsersAdapter = new MyUsersAdapter(context, R.layout.programlist_users, list_show_users);
                    lvUsers.setAdapter(dataUsersAdapter);
                    // Every change to the filter box passes the whole current text to the
                    // adapter's filter; the null check covers a list that has since become empty.
                    edtFilterUser.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (dataUsersAdapter != null) {
                                dataUsersAdapter.getFilter().filter(s.toString());
                            }
                        }
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }
                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
                else {
                    showToast("No users found. Please register user");
                    dataUsersAdapter = null;
                    // Setting a null adapter clears rows that were shown before, for example after
                    // the last user is deleted.
                    lvUsers.setAdapter(dataUsersAdapter);
                }

            } catch (FileNotFoundException e) {
                // An unreadable file is only logged, so the list stays empty with no message to
                // the user.
                e.printStackTrace();
            }
        }
    }
    private List<String[]> parseWithSettings(CsvParserSettings settings, String fileName) throws FileNotFoundException {
        RowListProcessor processor = new RowListProcessor();
        settings.setProcessor(processor);
        // Header extraction consumes the first line as column names, so it is not returned as a
        // user row and selectFields can resolve names against it.
        settings.setHeaderExtractionEnabled(true);

        // creates a CSV parser
        CsvParser parser = new CsvParser(settings);

        // parses all rows in one go.
        parser.parse(new FileReader(Environment.getExternalStorageDirectory() + File.separator + fileName));

        // The RowListProcessor provides us all rows parsed in this input.
        return processor.getRows();
    }
    public String getTrimmedText(EditText editText){
        return editText.getText().toString().trim();
    }
    public void showToast(final String toast){
        try {
            // Posted to the UI thread because the rewrite methods, which may show toasts, run
            // inside AsyncTask.doInBackground.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch(Exception ex){}
    }
    /**
     * Keeps two lists: CountryRegisterList holds the rows currently displayed and read by getView,
     * while originalList is a snapshot of all users taken at construction and is what every filter
     * pass searches.
     */
    private class MyUsersAdapter extends ArrayAdapter<CountryRegister> {
        private ArrayList<CountryRegister> CountryRegisterList;
        private ArrayList<CountryRegister> originalList;
        private CountryRegisterFilter filter;
        private class ViewHolder {
            TextView nameSurname;
            TextView address;
            TextView email;
            TextView designation;
            TextView mobile;
            TextView gender;
            TextView dob;
            ImageView deleteIcon;
            ImageView editIcon;
        }
        MyUsersAdapter(Context context, int textViewResourceId,ArrayList<CountryRegister> CountryRegisterList){
            super(context, textViewResourceId, CountryRegisterList);
            this.CountryRegisterList = new ArrayList<CountryRegister>();
            this.CountryRegisterList.addAll(CountryRegisterList);
            this.originalList = new ArrayList<CountryRegister>();
            this.originalList.addAll(CountryRegisterList);
        }
        @Override
        public Filter getFilter() {
            // Created on first use and then reused, so all filter requests go through one
            // instance.
            if (filter == null){
                filter = new CountryRegisterFilter();
            }
            return filter;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.v("ConvertView", String.valueOf(position));
            final ViewHolder holder;
            // A new row view is inflated and its child views looked up only once; reused views get
            // their holder back from the tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.programlist_users, null);
                holder = new ViewHolder();
                holder.nameSurname = convertView.findViewById(R.id.nameSurname);
                holder.address = convertView.findViewById(R.id.address);
                holder.email = convertView.findViewById(R.id.email);
                holder.designation = convertView.findViewById(R.id.designation);
                holder.mobile = convertView.findViewById(R.id.mobile);
                holder.gender = convertView.findViewById(R.id.gender);
                holder.dob = convertView.findViewById(R.id.dob);
                holder.deleteIcon=convertView.findViewById(R.id.deleteIcon);
                holder.editIcon=convertView.findViewById(R.id.editIcon);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The displayed text comes from the filtered list at this position.
            final CountryRegister countryRegister = CountryRegisterList.get(position);
            holder.nameSurname.setText(countryRegister.getName()+" "+countryRegister.getSurname());
            holder.address.setText(countryRegister.getAddress());
            holder.email.setText(countryRegister.getEmail());
            holder.designation.setText(countryRegister.getDesignation());
            holder.mobile.setText(countryRegister.getMobile());
            holder.gender.setText(countryRegister.getGender());
            holder.dob.setText(countryRegister.getDob());
            // Opens an edit dialog whose fields are prefilled from list_show_users at the same
            // position; saving passes that user's id to updateUser.
            holder.editIcon.setOnClickListener(v->{
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.dialog_edit);
                dialog.setTitle("Edit");
                final EditText name = dialog.findViewById(R.id.name);
                final EditText surname = dialog.findViewById(R.id.surname);
                final EditText address = dialog.findViewById(R.id.address);
                final EditText email = dialog.findViewById(R.id.email);
                final EditText designation = dialog.findViewById(R.id.designation);
                final EditText mobile = dialog.findViewById(R.id.mobile);
                final TextView gender = dialog.findViewById(R.id.gender);
                final TextView dob = dialog.findViewById(R.id.dob);
                final Button btnSaveChanges = dialog.findViewById(R.id.btnSaveChanges);
                name.setText(list_show_users.get(position).getName());
                surname.setText(list_show_users.get(position).getSurname());
                address.setText(list_show_users.get(position).getAddress());
                email.setText(list_show_users.get(position).getEmail());
                designation.setText(list_show_users.get(position).getDesignation());
                mobile.setText(list_show_users.get(position).getMobile());
                gender.setText(list_show_users.get(position).getGender());
                dob.setText(list_show_users.get(position).getDob());
                gender.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Select Gender");
                        builder.setNegativeButton("cancel", (dialog1, which) -> dialog1.dismiss());
                        // Choosing an entry writes its text into the gender field; nothing is
                        // stored until Save is pressed.
                        builder.setAdapter(adapter_gender,(dialog1, which) -> gender.setText(adapter_gender.getItem(which)));
                        builder.show();
                    }
                });
                dob.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // showDialog(999) builds the picker through onCreateDialog, and setDate
                        // calls showDialog(999) again. txtDateText then points at this field, so
                        // the date listener writes into it when the user confirms.
                        showDialog(999);
                        setDate(v);
                        txtDateText=dob;
                    }
                });
                btnSaveChanges.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fields are checked in this order; the first blank one shows a toast and
                        // stops the save, leaving the dialog open.
                        if(name.getText().toString().trim().contentEquals("")){
                            showToast("Please enter Name");
                        }
                        else
                        if(surname.getText().toString().trim().contentEquals("")){
                            showToast("Please enter Surname");
                        }
                        else
                        if(address.getText().toString().trim().contentEquals("")){
                            showToast("Please enter Address");
                        }
                        else
                        if(mobile.getText().toString().trim().contentEquals("")){
                            showToast("Please enter Mobile No");
                        }
                        else
                        if(email.getText().toString().trim().contentEquals("")){
                            showToast("Please enter Email");
                        }
                        else
                        if(designation.getText().toString().trim().contentEquals("")){
                            showToast("Please enter Designation");
                        }
                        else
                        if(gender.getText().toString().trim().contentEquals("")){
                            showToast("Please select Gender");
                        }
                        else
                        if(dob.getText().toString().trim().contentEquals("")){
                            showToast("Please select DOB");
                        }
                        else{
                            // The id must be a decimal integer, or Integer.valueOf throws; for
                            // example "12" becomes 12 and is passed on as "12", the key matched
                            // against the file's id column.
                            int id=Integer.valueOf(list_show_users.get(position).getId());
                            // Argument order must match ReadUsersListInvisibleUpdate's parameters:
                            // id, name, surname, address, mobile, email, designation, then gender
                            // before dob.
                            new updateUser().execute(String.valueOf(id),getTrimmedText(name),getTrimmedText(surname),getTrimmedText(address),
                                    getTrimmedText(mobile),getTrimmedText(email),getTrimmedText(designation),gender.getText().toString().trim(),
                                    dob.getText().toString().trim());
                            // The dialog closes at once, and clearing the filter text shows all
                            // users again; the reload in onPostExecute then replaces the adapter.
                            dialog.cancel();
                            edtFilterUser.setText("");
                        }
                    }
                });
                dialog.show();
            });
            holder.deleteIcon.setOnClickListener(v->{
                // Asks for confirmation, naming the user from the row's displayed text; only Yes
                // starts the delete, and No just closes the dialog.
                new AlertDialog.Builder(ViewUsers.this)
                        .setTitle("Alert")
                        .setMessage("Do you wish to Delete "+holder.nameSurname.getText().toString()+" ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Same id round trip as in the edit handler; the id string is
                                // handed to deleteUser, which rewrites the file in the background.
                                int id=Integer.valueOf(list_show_users.get(position).getId());
                                new deleteUser().execute(String.valueOf(id));
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            });
            return convertView;
        }
        private class CountryRegisterFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lowercasing both the constraint and each user's toString makes the match
                // case-insensitive, so "ann" matches text containing "Ann".
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();
                if(constraint.toString().length() > 0)  {
                    ArrayList<CountryRegister> filteredItems = new ArrayList<CountryRegister>();
                    for(int i = 0, l = originalList.size(); i < l; i++)
                    {
                        CountryRegister countryRegister = originalList.get(i);
                        if(countryRegister.toString().toLowerCase().contains(constraint)){
                            filteredItems.add(countryRegister);
                        }

                    }
                    result.count = filteredItems.size();
                    result.values = filteredItems;
                }
                else {
                    // An empty constraint returns the full snapshot, which restores the unfiltered
                    // list.
                    synchronized(this) {
                        result.values = originalList;
                        result.count = originalList.size();
                    }
                }
                return result;
            }
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. The displayed list is replaced, and clear/add refill the
                // adapter's own storage so that its item count matches the rows getView reads.
                CountryRegisterList = (ArrayList<CountryRegister>)results.values;
                notifyDataSetChanged();
                clear();
                for(int i = 0, l = CountryRegisterList.size(); i < l; i++)
                    add(CountryRegisterList.get(i));
                notifyDataSetInvalidated();
            }
        }
    }
    /**
     * Marks one user as deleted in the file while a progress dialog is shown, then reloads the
     * list.
     */
    private class deleteUser extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // Runs the file rewrite off the UI thread; params[0] is the id of the user to mark.
            return ReadUsersListInvisible(params[0]);
        }
        @Override
        protected void onPostExecute(Boolean success) {
            pd.dismiss();
            if (success) {
                showToast("User Deleted Successfully");
            } else {
                showToast("Delete Failed");
            }
            // The list is reloaded whether or not the rewrite succeeded, so it always reflects the
            // file as it now is.
            ReadUsersList();
        }
        @Override
        protected void onPreExecute() {
            pd.setMessage("Deleting user...Please wait");
            pd.show();
        }
    }
    /**
     * Same flow as deleteUser, but replaces one user's fields; it takes nine string parameters in
     * the order built by the Save handler.
     */
    private class updateUser extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return ReadUsersListInvisibleUpdate(params[0],params[1],params[2],params[3],params[4],params[5],params[6],params[7],params[8]);
        }
        @Override
        protected void onPostExecute(Boolean success) {
            pd.dismiss();
            if (success) {
                showToast("User Updated Successfully");
            } else {
                showToast("Updated Failed");
            }
            ReadUsersList();
        }
        @Override
        protected void onPreExecute() {
            pd.setMessage("Updating user...Please wait");
            pd.show();
        }
    }
    /**
     * Reads the same way as ReadUsersListInvisible, but the matching row takes the new field
     * values and keeps its original id and fingerprint.
     */
    private boolean ReadUsersListInvisibleUpdate(String id, String name,String surname,String address,String mobile,String email,String designation,String gender,String dob) {
        list_show_users_invisible.clear();
        if (!(new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName) + File.separator + "bioscan.csv").exists())) {
            showToast("No users found. Please register user");
        } else {
            parserSettings = new CsvParserSettings();
            parserSettings.getFormat().setLineSeparator("\n");
            parserSettings.selectFields("id", "name", "surname", "address", "mobile", "email", "designation", "dob", "gender", "fingerPrintArray");
            try {
                List<String[]> allRows = parseWithSettings(parserSettings, getString(R.string.folderName) + File.separator + "bioscan.csv");
                for (String[] row : allRows) {
                    // Exact match on the id text; rows already marked deleted never match, since
                    // "-7" differs from "7".
                    if(row[0].contentEquals(id)){
                        try {
                            list_show_users_invisible.add(new CountryRegister(row[0],name,surname,address,mobile,email,designation,dob,gender,Base64.decode(row[9], Base64.NO_WRAP)));
                        }catch (Exception ex){
                            list_show_users_invisible.add(new CountryRegister(row[0],name,surname,address,mobile,email,designation,dob,gender,new byte[0]));
                        }
                    }
                    else {
                        try {
                            list_show_users_invisible.add(new CountryRegister(row[0], row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8], Base64.decode(row[9], Base64.NO_WRAP)));
                        }
                        catch(Exception ex){
                            list_show_users_invisible.add(new CountryRegister(row[0],row[1],row[2],row[3],row[4],row[5],row[6],row[7],row[8],new byte[0]));
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Order matters: writeToCsvHeader truncates the file to a header, then writeToCsv appends
        // the buffered rows; the other way round would erase the rows. If the file was missing,
        // the buffer is empty and only the header is written.
        if(!writeToCsvHeader()){
            return false;
        }
        if(!writeToCsv()){
            return false;
        }
        return true;
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    /**
     * Rewrites the file with the given user marked deleted. Unlike ReadUsersList it keeps rows
     * already marked deleted, so they survive the rewrite.
     */
    private boolean ReadUsersListInvisible(String id) {
        list_show_users_invisible.clear();
        if(!(new File(Environment.getExternalStorageDirectory() + File.separator +getString(R.string.folderName)+File.separator+"bioscan.csv").exists())){
            showToast("No users found. Please register user");
        }
        else {
            parserSettings = new CsvParserSettings();
            parserSettings.getFormat().setLineSeparator("\n");
            parserSettings.selectFields("id","name","surname","address","mobile","email","designation","dob","gender","fingerPrintArray");
            try {
                List<String[]> allRows = parseWithSettings(parserSettings, getString(R.string.folderName)+File.separator+"bioscan.csv");
                for (String[] row :allRows) {
                    // the deleted user is kept with its id prefixed by "-"
                    if(row[0].contentEquals(id)){
                        try {
                            // The "-" prefix is the deletion mark; id "5" is written back as "-5",
                            // which ReadUsersList then skips.
                            list_show_users_invisible.add(new CountryRegister("-" + row[0], row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8], Base64.decode(row[9], Base64.NO_WRAP)));
                        }
                        catch(Exception ex){
                            // If the fingerprint cannot be decoded, the row is still kept and
                            // marked, with an empty fingerprint array.
                            list_show_users_invisible.add(new CountryRegister("-" + row[0], row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8], new byte[0]));
                        }
                    }
                    else {
                        try {
                            list_show_users_invisible.add(new CountryRegister(row[0], row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8], Base64.decode(row[9], Base64.NO_WRAP)));
                        }
                        catch(Exception ex){
                            list_show_users_invisible.add(new CountryRegister(row[0],row[1],row[2],row[3],row[4],row[5],row[6],row[7],row[8],new byte[0]));
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(!writeToCsvHeader()){
            return false;
        }
        if(!writeToCsv()){
            return false;
        }
        return true;
    }
    /**
     * Creates the folder if needed and opens the file with append set to false, so any existing
     * content is replaced by the header line alone.
     */
    private boolean writeToCsvHeader() {
        try {
            File root = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName));
            if (!root.exists()) {
                root.mkdir();
            }
            FileWriter fwHeader = new FileWriter(root + "/bioscan.csv", false);
            CSVWriter writerHeader = new CSVWriter(fwHeader);
            List<String[]> records = new ArrayList<>();
            String[] headerRecord = new String[]{"id", "name", "surname", "address", "mobile", "email", "designation", "dob", "gender","fingerPrintArray"};
            records.add(headerRecord);
            writerHeader.writeAll(records);
            writerHeader.close();
        } catch (IOException e) {
            e.printStackTrace();
            showToast(e.toString());
            return false;
        }
        return true;
    }
    private boolean writeToCsv() {
        try {
            File root = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folderName));
            boolean exists = (new File(root+"/bioscan.csv")).exists();
            // When the file is missing, the header is written first so that the appended rows
            // follow it.
            if(!exists){writeToCsvHeader();}
            if (!root.exists()) {
                root.mkdir();
            }
            FileWriter fw;
            CSVWriter writer;
            // Opened in append mode, so the rows go after the header written just before.
            fw = new FileWriter(root + File.separator +"bioscan.csv", true);
            writer = new CSVWriter(fw);
            String id,name,surname,address,mobile,email,designation,dob,gender,fingerPrintArray;
            List<String[]> records = new ArrayList<>();
            for (int i = 0; i < list_show_users_invisible.size(); i++) {
                id=list_show_users_invisible.get(i).getId();
                name=list_show_users_invisible.get(i).getName();
                surname=list_show_users_invisible.get(i).getSurname();
                address=list_show_users_invisible.get(i).getAddress();
                mobile=list_show_users_invisible.get(i).getMobile();
                email=list_show_users_invisible.get(i).getEmail();
                designation=list_show_users_invisible.get(i).getDesignation();
                dob=list_show_users_invisible.get(i).getDob();
                gender=list_show_users_invisible.get(i).getGender();
                // Fingerprints are re-encoded as Base64 without line breaks, matching how they are
                // decoded on read; a row whose fingerprint failed to decode is written back with
                // an empty fingerprint array.
                fingerPrintArray=Base64.encodeToString(list_show_users_invisible.get(i).getFingerPrintArray(), Base64.NO_WRAP);
                String[] record = new String[]{id,name,surname,address,mobile,email,designation,dob,gender,fingerPrintArray};
                records.add(record);
            }
            // All rows are written in one call, and closing the writer flushes them to the file.
            writer.writeAll(records);
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            showToast(e.toString());
            return false;
        }
    }
    public void setDate(final View view) {
        showDialog(999);
    }
    /**
     * Receives the date the user confirms in the picker and formats it into txtDateText.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker,
                                      int _year, int _month, int _day) {
                    // DatePicker reports months from 0, so 1 is added before formatting; March
                    // arrives as 2 and is shown as 3.
                    showDate(_year,_month+1,_day);
                }
            };
    @Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id yields a date picker that starts at the date captured in onCreate.
        return new DatePickerDialog(context, myDateListener, year, month, day);
    }
    private void showDate(int year, int month, int day) {
        String m;
        String d;
        // Pads single digits to two, so month 3 becomes "03" while 11 stays "11"; the day is
        // padded the same way.
        if((String.valueOf(month)).length()==1){
            m="0"+String.valueOf(month);
        }
        else{
            m=String.valueOf(month);
        }
        if((String.valueOf(day)).length()==1){
            d="0"+String.valueOf(day);
        }
        else{
            d=String.valueOf(day);
        }
        // Writes the date as day/month/year; day 5 of month 3 gives "05/03/" followed by the
        // four-digit year.
        txtDateText.setText(new StringBuilder().append(d)
                .append("/").append(m).append("/").append(year));
    }
}
