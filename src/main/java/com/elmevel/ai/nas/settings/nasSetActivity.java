/*
 * Keeps a list of SMB share entries, shows them in a one-column list whose first row opens an add
 * form, and mounts or unmounts each entry under /mnt/net<n>. The entries live in nasServerData;
 * after each change they are saved as one JSON string in shared preferences, and onCreate reads
 * them back and mounts, one after another, the entries flagged for reconnect. Mounting writes the
 * entry's login, password, address and mount path as four lines to /sdcard/nas/nasAccount.json,
 * then starts the init service mount_cifs (umount_cifs for unmounting). About two seconds later
 * the mount directory is checked and the list is refreshed through the handler. The add/edit form
 * and the PIN dialogs share the activity's view and state fields, so each action acts on the form
 * opened most recently, and a four-character PIN per entry gates masking of its address and
 * credentials.
 */
package com.elmevel.ai.nas.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.elmevel.ai.R;
import com.elmevel.ai.nas.settings.adapter.nasAdapter;
import com.elmevel.ai.nas.settings.widget.nasRecyclerView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Index 0 of nasServerData is the add placeholder that readAccount inserts, and real entries start
 * at 1. This is why the startup loop, the click listener and the delete guard treat position 0
 * apart.
 */
public class nasSetActivity extends Activity {
    private nasRecyclerView mRecyclerView;
    private StaggeredGridLayoutManager mLayoutManager;
    private nasAdapter mPortalAdapter;
    private static final int UPDATE_LIST_DATA = 1;
    private Button mountButton,deleteButton,unmountButton;
    private TextView userNameT,passwordT;
    private EditText psd, name, url, serverName;
    private ImageButton account_hide;
    private CheckBox reconnectOnStartupBox;
    /**
     * isHide and AccountPin hold the mask state and PIN of the form now open. They reach storage
     * only when a mount, edit or unmount copies them into a new serverData.
     */
    boolean isHide;
    private String AccountPin = "";
    /**
     * These scratch copies of the form values are overwritten on every add, edit or unmount and
     * are read only within that call.
     */
    private String actualProtocolType;
    private String urlAddress;
    private String userName;
    private String userPsd;
    private String serverNameT;
    boolean isReconnectOnStartup;
    private List<serverData> nasServerData = new ArrayList<>();
    /**
     * A new entry's mount path is this root plus a number, e.g. /mnt/net3.
     */
    String mountRootPath="/mnt/net";
    /**
     * Milliseconds, used both as the wait before a mount check and as the unit of the startup
     * stagger.
     */
    int delayTime=2000;
    /**
     * Both stay null until initNasSharedPreference runs, so it must come before any read or save
     * of the list.
     */
    public SharedPreferences.Editor GlobalSharedDataEditorsNas;//保存用户设置信息
    public SharedPreferences GlobalSharedDataNas;//获取用户设置信息
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nas_main_activity);
        // Preferences must be opened before initPortalRecyclerView, because that method reads the
        // stored list through them.
        initNasSharedPreference();
        initPortalRecyclerView();
        int size= nasServerData.size();
        // Starts at 1 to skip the placeholder row.
        for (int i=1;i<size;i++){
            if(nasServerData.get(i).isReconnectOnStartup){
             // The delay is 4000 ms per step after the first, so entries 1, 2 and 3 mount at 0,
             // 4000 and 8000 ms. Each mount rewrites the same account file and starts the same
             // service, so the requests are spread out rather than sent together.
             delayMountServer(delayTime*(i-1)*2,i);
            }
        }

    }

    /**
     * Both overrides only defer to the base class, so attaching this listener changes no scrolling
     * behaviour.
     */
    private class portalScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }
    }

    private void initPortalRecyclerView() {
        mRecyclerView = findViewById(R.id.nas_recycler_view);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // A single vertical span, so the staggered grid behaves as a plain list.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mLayoutManager.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setOnScrollListener(new portalScrollListener());
        // readAccount fills nasServerData in place; the adapter below is handed the same list
        // object, so later edits to the list show up after notifyDataSetChanged.
        readAccount(nasServerData);
        // The placeholder's label is set here after loading. Because saveAccount also stores index
        // 0, this label is what ends up persisted for it.
        nasServerData.get(0).serverName = "Add server";
        mPortalAdapter = new nasAdapter(this, nasServerData);
        mRecyclerView.setAdapter(mPortalAdapter);
        mPortalAdapter.setOnItemClickListener(new portalItemClickListener());
        // Every entry built by the add, edit and unmount paths takes this protocol value. An edit
        // therefore stores "SMB" whatever protocolType was read from storage.
        actualProtocolType = "SMB";
    }

    private class portalItemClickListener implements nasRecyclerView.CustomAdapter.OnItemClickListener {
        @Override
        public void onItemClick(View itemView, int pos) {
            try {

                    // Row 0 is the placeholder and opens an empty form; any other row opens that
                    // entry in the edit form.
                    if (pos == 0) {
                        accountAddDialogPortal("Add Server");
                    } else {
                        accountEditDialogPortal("Edit Server", pos);
                    }
            } catch (Exception e) {
                // Any exception thrown while building either dialog is reported to the user here
                // instead of ending the activity.
                errorDialog("wrong!");
            }
        }
        @Override
        public void onItemLongClick(View itemView, int pos) {
        }
    }


    /**
     * A field initializer, so it runs when the activity is constructed on the main thread; the
     * no-argument Handler binds to that thread's looper, and UPDATE_LIST_DATA messages therefore
     * touch views on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_LIST_DATA) {
                mPortalAdapter.notifyDataSetChanged();
                mRecyclerView.scrollToPosition(0);
            }
        }
    };

    /**
     * Shows the message in a dialog whose OK button closes it; nothing else is done with the
     * error.
     */
    private void errorDialog(String message) {
        Dialog errorDialog = new Dialog(this, R.style.Translucent_NoTitle);
        View view = LayoutInflater.from(this).inflate(R.layout.nas_error_dialog, null);
        TextView errorInfo = view.findViewById(R.id.displayText);
        Button ok_bt = view.findViewById(R.id.error_dialog_ok);
        errorInfo.setText(message);
        ok_bt.setOnClickListener(v -> {
            if (errorDialog != null) {
                errorDialog.dismiss();
            }
        });
        errorDialog.setContentView(view);
        errorDialog.show();
    }

    private void accountAddDialogPortal(String title) {
        // An AlertDialog lets the soft keyboard open only if its view has an editable field when
        // it is shown. The throwaway EditText is set before show(), and the real form then
        // replaces the window content.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomDialog1).create();
        EditText edit_text = new EditText(this);
        dialog.setView(edit_text);
        dialog.show();
        View view = LayoutInflater.from(this).inflate(R.layout.nas_add_server, null);
        // These shared view fields are repointed at the new form on each open, so
        // hideLinkNameAndPsd and the data readers act on this dialog's views.
        serverName = view.findViewById(R.id.server_name);
        url = view.findViewById(R.id.url);
        userNameT = view.findViewById(R.id.userNameT);
        name = view.findViewById(R.id.name);
        passwordT = view.findViewById(R.id.passwordT);
        psd = view.findViewById(R.id.psd);
        reconnectOnStartupBox = view.findViewById(R.id.ReconnectOnStartup);
        // A new entry starts with no PIN and unmasked, so the eye button first asks to set a PIN.
        AccountPin = "";
        isHide = false;
        deleteButton = view.findViewById(R.id.button_delete);
        // Delete and unmount make no sense for an entry that does not exist yet, so only the mount
        // button is shown.
        deleteButton.setVisibility(View.GONE);
        unmountButton = view.findViewById(R.id.button_unmount);
        unmountButton.setVisibility(View.GONE);
        account_hide = view.findViewById(R.id.accountHide);
        // With no PIN the button sets one; once a PIN exists, the same button asks for it before
        // flipping the mask.
        account_hide.setOnClickListener(v -> {
            if (AccountPin.equalsIgnoreCase("")) {
                setAccountPinDialog(getString(R.string.setting_account_pin));
            } else {
                if (isHide) {
                    hideFucLockDialog(getString(R.string.display_account));
                } else {
                    hideFucLockDialog(getString(R.string.hide_account));
                }
            }
        });

        mountButton = view.findViewById(R.id.button_mount);
        mountButton.setOnClickListener(v -> {
            try {
                // If adding throws, the exception is swallowed and the dialog stays open.
                accountAddDataFromDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }

            } catch (Exception e) {

            }
        });

        serverName.requestFocus();
        Window window = dialog.getWindow();
        // Called after show() so the dialog's own layout, installed while showing, does not
        // replace the form.
        window.setContentView(view);
        WindowManager.LayoutParams params = window.getAttributes();
        // The form fills the whole screen, and the padding reset below removes the decor inset.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.getDecorView().setPadding(0, 0, 0, 0);
    }

    private void accountEditDialogPortal(String title, int pos) {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomDialog1).create();
        EditText edit_text = new EditText(this);
        dialog.setView(edit_text);
        dialog.show();
        View view = LayoutInflater.from(this).inflate(R.layout.nas_add_server, null);
        // The mask state and PIN are taken from the stored entry, so hiding and revealing in this
        // form starts from what was saved.
        isHide = nasServerData.get(pos).isHidePortal;
        AccountPin = nasServerData.get(pos).hideAccountPassWord;

        serverName = view.findViewById(R.id.server_name);
        url = view.findViewById(R.id.url);
        userNameT = view.findViewById(R.id.userNameT);
        name = view.findViewById(R.id.name);
        passwordT = view.findViewById(R.id.passwordT);
        psd = view.findViewById(R.id.psd);
        reconnectOnStartupBox = view.findViewById(R.id.ReconnectOnStartup);
        account_hide = view.findViewById(R.id.accountHide);
        mountButton = view.findViewById(R.id.button_mount);
        unmountButton = view.findViewById(R.id.button_unmount);
        deleteButton = view.findViewById(R.id.button_delete);
        // A mount path that exists and has entries counts as mounted, so only unmount is offered;
        // otherwise only mount is offered.
        if(checkNasMountState(nasServerData.get(pos).mountPath)){
            mountButton.setVisibility(View.GONE);
            unmountButton.setVisibility(View.VISIBLE);
        }else{
            mountButton.setVisibility(View.VISIBLE);
            unmountButton.setVisibility(View.GONE);
        }
        account_hide.setOnClickListener(v -> {
            if (AccountPin.equalsIgnoreCase("")) {
                setAccountPinDialog(getString(R.string.setting_account_pin));
            } else {
                if (isHide) {
                    hideFucLockDialog(getString(R.string.display_account));
                } else {
                    hideFucLockDialog(getString(R.string.hide_account));
                }
            }
        });

        mountButton.setOnClickListener(v -> {
            try {
                // Mount in the edit form first stores the edited values, then mounts at the same
                // position.
                accountEditDataFromDialog(pos);
                if (dialog != null) {
                    dialog.dismiss();
                }

            } catch (Exception e) {

            }
        });
        unmountButton.setOnClickListener(v -> {
            try {
                // unmountServer also reads the form, so edits made before pressing unmount are
                // saved too.
                unmountServer(pos);
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception e) {

            }
        });
        deleteButton.setOnClickListener(v -> {
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Repeats the guard against removing the placeholder row.
                if (pos != 0) {
                    accountDeleteData(pos);
                }
            } catch (Exception e) {

            }
        });
        // Fills the form after all views are bound, because it writes through the shared fields
        // and may mask them.
        updateAccountDialogUi(nasServerData, pos);
        serverName.requestFocus();
        Window window = dialog.getWindow();
        window.setContentView(view);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.getDecorView().setPadding(0, 0, 0, 0);
    }

    private void accountAddDataFromDialog() {
        serverNameT = serverName.getText().toString().trim();
        urlAddress = url.getText().toString().trim();
        // Addresses are stored with a leading "//", so "host/share" becomes "//host/share" and
        // "//host/share" stays as typed.
        if(!urlAddress.startsWith("//")){
            urlAddress="//"+urlAddress;
        }
        isReconnectOnStartup = reconnectOnStartupBox.isChecked();
        userName = name.getText().toString().trim();
        userPsd = psd.getText().toString().trim();
        List<String> usedPaths=new ArrayList<>();
        for (serverData s : nasServerData) usedPaths.add(s.mountPath);
        // Starts from the list size and skips numbers whose path is taken. With entries
        // placeholder, /mnt/net2 the size is 2; /mnt/net2 is used, so /mnt/net3 is chosen. Reusing
        // a freed path is never attempted.
        int n=nasServerData.size();
        while (usedPaths.contains(mountRootPath+n)) n++;
        String mountPath=mountRootPath+n;
        // isMounted starts false; only the later mount check sets it.
        serverData serverData = new serverData(serverNameT, urlAddress, isReconnectOnStartup, userName, userPsd, isHide, AccountPin, mountPath ,actualProtocolType,false);
        nasServerData.add(serverData);
        int pos=nasServerData.size()-1;
        saveAccount(nasServerData);
        // The new entry is last in the list, so its index is size minus one.
        mountServer(pos);

    }

    private void accountEditDataFromDialog(int pos) {
        serverNameT = serverName.getText().toString().trim();
        urlAddress = url.getText().toString().trim();
        if(!urlAddress.startsWith("//")){
            urlAddress="//"+urlAddress;
        }
        isReconnectOnStartup = reconnectOnStartupBox.isChecked();
        userName = name.getText().toString().trim();
        userPsd = psd.getText().toString().trim();
        // The edited entry keeps its mount path, so the same directory is reused, and it replaces
        // the old object at the same index. A pending delayMountServer for the old object then
        // finds nothing and skips.
        String mountPath=nasServerData.get(pos).mountPath;
        serverData serverData = new serverData(serverNameT, urlAddress, isReconnectOnStartup, userName, userPsd, isHide, AccountPin, mountPath,actualProtocolType,false);
        nasServerData.remove(pos);
        nasServerData.add(pos, serverData);
        saveAccount(nasServerData);
        mountServer(pos);
    }

    private void accountDeleteData(int pos) {
        String mountPath=nasServerData.get(pos).mountPath;
        nasServerData.remove(pos);
        saveAccount(nasServerData);
        // The mount path of the removed entry is written with literal placeholder credentials
        // before umount_cifs starts, so the file names the path to release.
        writeNasAccountToJson("userName","userPsd","urlAddress",mountPath);
        umountNas();
        handler.sendEmptyMessage(UPDATE_LIST_DATA);
    }

    /**
     * The stored format is {"servers":[{serverName, url, isReconnectOnStartup, loginName,
     * loginPassword, isHidePortal, hideAccountPassWord, mountPath, protocolType}, ...]}, with the
     * placeholder as element 0; isMounted is left out and recomputed by mount checks.
     */
    private void saveAccount(List<serverData> serverDataList) {
        try {
            JSONObject json = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < serverDataList.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("serverName", serverDataList.get(i).serverName);
                jsonObject.put("url", serverDataList.get(i).url);
                jsonObject.put("isReconnectOnStartup", serverDataList.get(i).isReconnectOnStartup);
                jsonObject.put("loginName", serverDataList.get(i).loginName);
                jsonObject.put("loginPassword", serverDataList.get(i).loginPassword);
                jsonObject.put("isHidePortal", serverDataList.get(i).isHidePortal);
                jsonObject.put("hideAccountPassWord", serverDataList.get(i).hideAccountPassWord);
                jsonObject.put("mountPath",serverDataList.get(i).mountPath);
                jsonObject.put("protocolType",serverDataList.get(i).protocolType);
                jsonArray.put(jsonObject);
            }
            json.put("servers", jsonArray);
            // Reached only if every put succeeded; on an exception nothing is written and the
            // previous stored string stays.
            saveServer(json.toString());
        } catch (Exception e) {

        }
    }

    private void saveServer(String value) {
        setServerDataListNas(value);
    }

    private void readAccount(List<serverData> serverDataList) {
        String stored = readServerDataListNas();
        // With nothing stored, the list holds only the placeholder.
        if (stored.isEmpty()) {
            serverDataList.add(new serverData("Add Portal", "", false, "", "", false, "","","",false));
        } else {
            try {
                JSONObject json = new JSONObject(stored);
                JSONArray jsonArray = json.getJSONArray("servers");
                int length = jsonArray.length();
                // Clearing first keeps a second call from appending to existing rows.
                serverDataList.clear();
                for (int i = 0; i < length; i++) {
                    // Element 0 in storage is the saved placeholder; it is replaced by a fresh one
                    // instead of being parsed.
                    if (i == 0) {
                        serverDataList.add(new serverData("Add Portal", "", false, "", "", false, "","","",false));
                    } else {
                        // getString and getBoolean throw when a key is missing. Parsing then stops
                        // in the catch below, and the entries added so far remain.
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String serverName = jsonObject.getString("serverName");
                        String url = jsonObject.getString("url");
                        boolean isReconnectOnStartup = jsonObject.getBoolean("isReconnectOnStartup");
                        String loginName = jsonObject.getString("loginName");
                        String loginPassword = jsonObject.getString("loginPassword");
                        boolean isHidePortal = jsonObject.getBoolean("isHidePortal");
                        String hideAccountPassWord = jsonObject.getString("hideAccountPassWord");
                        String mountPath=jsonObject.getString("mountPath");
                        String protocolType=jsonObject.getString("protocolType");
                        serverDataList.add(new serverData(serverName, url, isReconnectOnStartup, loginName, loginPassword, isHidePortal, hideAccountPassWord,mountPath,protocolType,false));
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Copies the chosen entry into the shared form views and state, and masks the fields if the
     * entry was saved hidden.
     */
    private void updateAccountDialogUi(List<serverData> serverDataList, int pos) {
        serverName.setText(serverDataList.get(pos).serverName);
        url.setText(serverDataList.get(pos).url);
        reconnectOnStartupBox.setChecked(false);
        if (serverDataList.get(pos).isReconnectOnStartup) {
            reconnectOnStartupBox.setChecked(true);
        } else {
            reconnectOnStartupBox.setChecked(false);
        }
        psd.setText(serverDataList.get(pos).loginPassword);
        name.setText(serverDataList.get(pos).loginName);
        isHide = serverDataList.get(pos).isHidePortal;
        AccountPin = serverDataList.get(pos).hideAccountPassWord;
        if (isHide) {
            hideLinkNameAndPsd(true);
        }
    }

    private void setAccountPinDialog(String title) {
        Dialog dialog = new Dialog(this, R.style.CustomDialog1);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.nas_pin_input_dialog, null);
        EditText CurrentPin = dialogView.findViewById(R.id.pinEditText);
        TextView pinTitle = dialogView.findViewById(R.id.pinTitle);
        LinearLayout pinLayout = dialogView.findViewById(R.id.pinLayoutView);
        pinTitle.setText(title);
        // TYPE_NULL keeps the system keyboard from opening for this field; the watcher reacts to
        // whatever text reaches it.
        CurrentPin.setInputType(InputType.TYPE_NULL);

        TextView infos = dialogView.findViewById(R.id.pinInfo);
        CurrentPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                infos.setText("");

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The background steps with the number of characters typed. Clearing the field
                // after the fourth triggers this method again with length 0, which shows the first
                // background.
                if (s.length() == 0) {
                    pinLayout.setBackground(getDrawable(R.drawable.nas_one));
                } else if (s.length() == 1) {
                    pinLayout.setBackground(getDrawable(R.drawable.nas_two));
                } else if (s.length() == 2) {
                    pinLayout.setBackground(getDrawable(R.drawable.nas_three));
                } else if (s.length() == 3) {
                    pinLayout.setBackground(getDrawable(R.drawable.nas_four));
                } else if (s.length() == 4) {
                    pinLayout.setBackground(getDrawable(R.drawable.nas_zero));
                    String enteredPin = CurrentPin.getText().toString();
                    CurrentPin.setText("");
                    try {
                        // Any four characters become the PIN at once with no confirmation. It only
                        // persists when the entry is next mounted, edited or unmounted.
                        AccountPin = enteredPin;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }
            }
        });
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(params);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialog.show();
    }


    private void hideFucLockDialog(String title) {
        Dialog dialog = new Dialog(this, R.style.CustomDialog1);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.nas_pin_input_dialog, null);
        EditText CurrentPin = dialogView.findViewById(R.id.pinEditText);
        TextView pinTitle = dialogView.findViewById(R.id.pinTitle);
        LinearLayout pinLayout = dialogView.findViewById(R.id.pinLayoutView);
        pinTitle.setText(title);
        CurrentPin.setInputType(InputType.TYPE_NULL);
        TextView infos = dialogView.findViewById(R.id.pinInfo);
        CurrentPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                infos.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    pinLayout.setBackground(getDrawable(R.drawable.nas_one));
                } else if (s.length() == 1) {
                    pinLayout.setBackground(getDrawable(R.drawable.nas_two));
                } else if (s.length() == 2) {
                    pinLayout.setBackground(getDrawable(R.drawable.nas_three));
                } else if (s.length() == 3) {
                    pinLayout.setBackground(getDrawable(R.drawable.nas_four));
                } else if (s.length() == 4) {
                    pinLayout.setBackground(getDrawable(R.drawable.nas_zero));
                    String enteredPin = CurrentPin.getText().toString();
                    CurrentPin.setText("");
                    try {
                        // The comparison ignores case. A match flips isHide and the field masking
                        // together, so they stay in step.
                        if (enteredPin.equalsIgnoreCase(AccountPin)) {

                            if (isHide) {
                                isHide = false;
                                hideLinkNameAndPsd(false);
                            } else {
                                isHide = true;
                                hideLinkNameAndPsd(true);
                            }
                            infos.setText(getString(R.string.info_successful));
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else {
                            // The field was cleared before this line, and that cleared the info
                            // text, so the error set here stays visible until the next character.
                            // The dialog stays open for another try.
                            infos.setText(getString(R.string.info_pin_error));
                        }
                    } catch (Exception e) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }
            }
        });
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(params);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialog.show();
    }

    /**
     * Masking sets the address, login and password to password dots and TYPE_NULL, so they cannot
     * be typed into. Revealing restores plain text and TYPE_CLASS_TEXT, and the eye icon shows
     * which state is active.
     */
    private void hideLinkNameAndPsd(boolean hide) {
        try {
            if (hide) {
                url.setTransformationMethod(PasswordTransformationMethod.getInstance());
                account_hide.setImageDrawable(getDrawable(R.drawable.nas_eye_close));
                url.setInputType(InputType.TYPE_NULL);

                name.setTransformationMethod(PasswordTransformationMethod.getInstance());
                name.setInputType(InputType.TYPE_NULL);

                psd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                psd.setInputType(InputType.TYPE_NULL);
            } else {
                url.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                account_hide.setImageDrawable(getDrawable(R.drawable.nas_eye_open));
                url.setInputType(InputType.TYPE_CLASS_TEXT);

                name.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                name.setInputType(InputType.TYPE_CLASS_TEXT);

                psd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                psd.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        } catch (Exception e) {
        }
    }

    public String readServerDataListNas() {
        // An empty string means nothing is stored; readAccount treats it as a list with only the
        // placeholder.
        return  GlobalSharedDataNas.getString("nas_data_list", "");
    }

    public void setServerDataListNas(String value) {
        GlobalSharedDataEditorsNas.putString("nas_data_list", value);
        // commit writes synchronously, so the list is on disk before mounting starts.
        GlobalSharedDataEditorsNas.commit();
    }

    public void initNasSharedPreference() {
        try {
            // The private file "settingNasSPF" holds the whole list under the single key
            // "nas_data_list".
            GlobalSharedDataNas = this.getSharedPreferences("settingNasSPF", MODE_PRIVATE);
            GlobalSharedDataEditorsNas = GlobalSharedDataNas.edit();
        } catch (Exception e) {
        }
    }

    /**
     * A path counts as mounted only if it exists and lists at least one entry. For example, an
     * empty /mnt/net2 gives false, and one holding a single file gives true.
     */
    private boolean checkNasMountState(String mountPath){
        try{
            File file = new File(mountPath);
            if (!file.exists()) {
                Log.e("test "," no mount dir");
                return false;
            } else {
                // listFiles returns null when the path is not a readable directory; the resulting
                // exception is caught below and yields false.
                int count =file.listFiles().length;
                if(count>0){
                    return true;
                }else{
                    Log.e("test "," have dir  no file");
                    return false;
                }
            }
        }catch (Exception e){
            Log.e("test ","....false....");
            return false;
        }

    }

    /**
     * Returns the fourth line of the account file, or "" when the folder or file is absent; unlike
     * readNasAccount it creates nothing. With fewer than four lines readLine returns null, so null
     * can come back.
     */
    private String readNasAccountMountPath(){
        String nasReadMountPath="";
        File nasDir=new File("/sdcard/nas");
        if(!nasDir.exists()){
            return nasReadMountPath;
        }
        File accountFile = new File("/sdcard/nas", "nasAccount.json");
        try {
            if(!accountFile.exists()){
                return nasReadMountPath;
            }
            String nasReadAccountName="";
            String nasReadUrl="";
            try {
                FileInputStream fin = new FileInputStream(accountFile);
                InputStreamReader reader = new InputStreamReader(fin, "UTF-8");
                BufferedReader buffReader = new BufferedReader(reader);
                nasReadAccountName=buffReader.readLine();
                // the password line is skipped
                buffReader.readLine();
                nasReadUrl=buffReader.readLine();
                nasReadMountPath=buffReader.readLine();
                buffReader.close();
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Log.e("test",nasReadAccountName+"-"+nasReadUrl+"-"+nasReadMountPath);
            } catch (Exception ex) {

            }
        } catch (Exception e) {
        }
        return nasReadMountPath;
    }

    /**
     * Creates the folder and an empty account file if needed, then reads the same four-line layout
     * and only logs the login, address and mount path.
     */
    private void readNasAccount(){
        String nasReadAccountName="";
        String nasReadUrl="";
        String nasReadMountPath="";
        File nasDir=new File("/sdcard/nas");
        if(!nasDir.exists()){
            nasDir.mkdir();
        }
        File accountFile = new File("/sdcard/nas", "nasAccount.json");
        Log.e("test", "[fileDir]" + "/sdcard/nas/nasAccount.json");
        try {
            if(!accountFile.exists()){
                accountFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            FileInputStream fin = new FileInputStream(accountFile);
            InputStreamReader reader = new InputStreamReader(fin, "UTF-8");
            BufferedReader buffReader = new BufferedReader(reader);
            nasReadAccountName=buffReader.readLine();
            // the password line is skipped
            buffReader.readLine();
            nasReadUrl=buffReader.readLine();
            nasReadMountPath=buffReader.readLine();
            buffReader.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("test",nasReadAccountName+"-"+nasReadUrl+"-"+nasReadMountPath);
    }

    /**
     * Writes plain lines, not JSON, in the order login, password, address, mount path, each ended
     * by a newline. The readers above depend on this order and skip the second line.
     */
    private void writeNasAccountToJson(String loginName,String psd,String urlData,String mountPath){
        File nasDir=new File("/sdcard/nas");
        if(!nasDir.exists()){
            nasDir.mkdir();
        }
        File accountFile = new File("/sdcard/nas", "nasAccount.json");
        Log.e("test", "[fileDir]" + "/sdcard/nas/nasAccount.json "+mountPath);
        try {
            if(!accountFile.exists()){
                accountFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        BufferedWriter writer = null;

        try {
            // FileWriter without the append flag truncates the file, so each call replaces the
            // previous account.
            writer = new BufferedWriter(new FileWriter(accountFile));
            writer.write(loginName);
            writer.append('\n');
            writer.write(psd);
            writer.append('\n');
            writer.write(urlData);
            writer.append('\n');
            writer.write(mountPath);
            writer.append('\n');
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If the writer could not be created it is still null here; the
                // NullPointerException from flush is caught by the handler below.
                writer.flush();
                writer.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private void mountNas(){
        // Setting ctl.start asks Android init to start the named service. The call returns at
        // once, so the outcome is learned only through the later mount check.
        SystemProperties.set("ctl.start", "mount_cifs");
    }

    private void umountNas(){
        SystemProperties.set("ctl.start", "umount_cifs");
    }


    /**
     * The entry object is captured when scheduled, so the check updates that object even if
     * positions shift during the delay. It then refreshes the list through the main handler.
     */
    private void checkIsMountOkAndUpdateUi(int delay,int pos){
        serverData server=nasServerData.get(pos);
        new Handler().postDelayed(()->{
            if(checkNasMountState(server.mountPath)){
                server.isMounted=true;
            }else{
                server.isMounted=false;
            }
            handler.sendEmptyMessage(UPDATE_LIST_DATA);
        }, delay);
    }

    private void mountServer(int pos){
        try{
            // The account file must be written before the service starts, and the check is
            // scheduled after both.
            writeNasAccountToJson(nasServerData.get(pos).loginName,nasServerData.get(pos).loginPassword,nasServerData.get(pos).url,nasServerData.get(pos).mountPath);
            mountNas();
            checkIsMountOkAndUpdateUi(delayTime,pos);
        }catch (Exception e){

        }
    }
    /**
     * Captures the entry object rather than its index; at run time indexOf finds it again by
     * reference. If the entry was deleted or replaced by an edit in the meantime, the result is -1
     * and nothing is mounted.
     */
    private void delayMountServer(int delay,int pos){
        serverData server=nasServerData.get(pos);
        new Handler().postDelayed(()->{
            int index=nasServerData.indexOf(server);
            if(index>=0) mountServer(index);
        }, delay);
    }


    /**
     * Rebuilds the entry from the form like an edit does, saves it, then starts umount_cifs and
     * checks the directory after delayTime.
     */
    private void unmountServer(int pos){
        try {
            serverNameT = serverName.getText().toString().trim();
            urlAddress = url.getText().toString().trim();
            isReconnectOnStartup = reconnectOnStartupBox.isChecked();
            userName = name.getText().toString().trim();
            userPsd = psd.getText().toString().trim();
            String mountPath=nasServerData.get(pos).mountPath;
            serverData serverData = new serverData(serverNameT, urlAddress, isReconnectOnStartup, userName, userPsd, isHide, AccountPin, mountPath,actualProtocolType,false);
            nasServerData.remove(pos);
            nasServerData.add(pos, serverData);
            saveAccount(nasServerData);
            // umount_cifs needs no password (delete unmounts with placeholders): none goes to shared storage
            writeNasAccountToJson(userName,"",urlAddress,mountPath);
            umountNas();
            // After unmounting, a directory that still lists entries leaves isMounted true.
            checkIsMountOkAndUpdateUi(delayTime,pos);

        }catch (Exception e){

        }
    }

    /**
     * A non-static inner class, so each entry holds a reference to this activity. The constructor
     * maps its parameters one-to-one onto the fields.
     */
    public class serverData {
        public String serverName;
        public String url;
        public boolean isReconnectOnStartup;
        public String loginName;
        public String loginPassword;
        public boolean isHidePortal;
        public String hideAccountPassWord;
        public String mountPath;
        public String protocolType;
        /**
         * Runtime-only flag set by checkIsMountOkAndUpdateUi; saveAccount does not store it, and
         * every entry is read back with false.
         */
        public boolean isMounted;

        public serverData(String serverName, String urlAddress, boolean isReconnectOnStartup, String userName,
                          String password, boolean isHide, String pin,String mountPath,String protocolType,boolean isMounted) {
            this.serverName = serverName;
            this.url = urlAddress;
            this.isReconnectOnStartup = isReconnectOnStartup;
            this.loginName = userName;
            this.loginPassword = password;
            this.isHidePortal = isHide;
            this.hideAccountPassWord = pin;
            this.mountPath = mountPath;
            this.protocolType = protocolType;
            this.isMounted=isMounted;
        }
    }


}
