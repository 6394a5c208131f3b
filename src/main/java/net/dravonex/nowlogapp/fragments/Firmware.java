/*
 * Lets the user pick a firmware build from one of two blob storage containers and send it to a
 * connected device. A radio change writes the firmware type into static fields of
 * AzureAccountStorageUtility, and a list click writes the type and the row position there; both
 * then refetch that container's versions on a worker thread, which posts the result back to the UI
 * thread. The update button starts a second worker that downloads the chosen binary and hands its
 * size and bytes to CommandHandler, while a modal with a Cancel button waits. Local broadcasts
 * then report the start, completion or timeout of the upload, and the receiver lives from view
 * creation to view destruction.
 */
package net.dravonex.nowlogapp.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.activity.LoadingDialog;
import net.dravonex.nowlogapp.adapter.FirmwareVersionAdapter;
import net.dravonex.nowlogapp.domain.FirmwareVersion;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;
import net.dravonex.nowlogapp.utility.AzureAccountStorageUtility;

/**
 * Covers the dialog layout in initialiseLoadingModal, which is inflated with a null parent.
 */
@SuppressLint("InflateParams")

public class Firmware extends Fragment implements View.OnClickListener {

    /**
     * Blob container names: the Bluetherm radio button and type "bt" go with "dh-bt", and the
     * Dravonex radio button and type "nl" go with "dh-nl".
     */
    private static final String NAME_OF_BLOB_STORAGE_CONTAINER_BLUETHERM = "dh-bt";
    private static final String NAME_OF_BLOB_STORAGE_CONTAINER_DRAVONEX = "dh-nl";

    private AlertDialog startUpdateDialog;
    private Button btnUpdateFirmware;
    private RadioButton rdBtnBluetherm;
    private RadioButton rdBtnDravonex;
    private RadioGroup rdGrpFirmwareType;
    private ListView lstViewVersionNumber;

    private AzureAccountStorageUtility azureUtil;
    /**
     * A new thread is assigned on each update. The start dialog is shown only after this field is
     * set, so Cancel always finds a thread to interrupt.
     */
    private Thread uploadToDeviceThread;
    /**
     * Replaced as a whole when a fetch completes, never edited in place. The upload thread reads
     * it through getSelectedFirmware.
     */
    private ArrayList<FirmwareVersion> firmwareVersions = new ArrayList<>();

    /**
     * Assigned outside this class and read only in onCreateView, to finish that activity when the
     * view is rebuilt.
     */
    @SuppressLint("StaticFieldLeak")
    public static Activity loadingDialogActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The steps must run in this order: the views are found before listeners and the adapter
        // are attached, and azureUtil exists before the first fetch uses it.
        View view = inflater.inflate(R.layout.fragment_firmware, container, false);
        azureUtil = new AzureAccountStorageUtility(getContext());
        initialiseComponents(view);
        initialiseButtonListeners();
        initialiseListViewListener();
        initialiseFirmwareVersionAdapter();
        initialiseRadioGroupListener();
        // The Bluetherm list is fetched first. This call does not set selectedFirmwareType.
        initialiseFirmwareVersions(NAME_OF_BLOB_STORAGE_CONTAINER_BLUETHERM);     //Default
        initialiseStartUpdateModal();
        initialiseLoadingModal();
        onMessageReceiveFromBluetooth();

        // Closes a LoadingDialog left open by an earlier upload (it hands itself to the field when
        // created). Before any upload the field is null, and that NullPointerException is swallowed.
        try {
            loadingDialogActivity.finish();
        }
        catch (NullPointerException ignored) {}

        return view;
    }

    private void initialiseComponents(View view) {
        rdBtnDravonex = view.findViewById(R.id.rdBtnDravonex);
        rdBtnBluetherm = view.findViewById(R.id.rdBtnBluetherm);
        lstViewVersionNumber = view.findViewById(R.id.lstViewVersionNumber);
        lstViewVersionNumber.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        rdGrpFirmwareType = view.findViewById(R.id.rdGrpFirmwareType);
        btnUpdateFirmware = view.findViewById(R.id.btnUpdateFirmware);
    }

    private void initialiseButtonListeners() {
        btnUpdateFirmware.setOnClickListener(this);
    }

    private void initialiseListViewListener() {
        lstViewVersionNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position is stored separately for each firmware type, so each type keeps
                // its own last pick. The same container is then fetched again, and the adapter is
                // rebuilt.
                if (rdBtnDravonex.isChecked()) {
                    AzureAccountStorageUtility.selectedFirmwareType = "nl";
                    AzureAccountStorageUtility.selectedDravonexPos = position;
                    initialiseFirmwareVersions(NAME_OF_BLOB_STORAGE_CONTAINER_DRAVONEX);
                }
                else if (rdBtnBluetherm.isChecked()) {
                    AzureAccountStorageUtility.selectedFirmwareType = "bt";
                    AzureAccountStorageUtility.selectedBlueThermPos = position;
                    initialiseFirmwareVersions(NAME_OF_BLOB_STORAGE_CONTAINER_BLUETHERM);
                }
            }
        });
    }

    private void initialiseFirmwareVersionAdapter() {
        lstViewVersionNumber.setAdapter(new FirmwareVersionAdapter(getContext(), firmwareVersions));
    }

    private void initialiseFirmwareVersions(String containerName) {
        // The storage call runs off the UI thread, and only the posted Runnable touches the views.
        Thread getVersionThread = new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void run() {
                // The worker reads containerName from the enclosing call. Two fetches that overlap
                // each post a result, and whichever is posted last is the one shown.
                final ArrayList<FirmwareVersion> fetched = azureUtil.getFirmwareVersions(containerName);
                // The fetched list replaces the old one and the adapter is rebuilt on the UI
                // thread, which never waits for the fetch; a view already destroyed runs nothing.
                lstViewVersionNumber.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter holds the list object it was built with, so a new adapter is
                        // needed for it to show the new list.
                        firmwareVersions = fetched;
                        initialiseFirmwareVersionAdapter();
                    }
                });
            }
        });

        getVersionThread.start();
    }

    private void initialiseStartUpdateModal() {
        startUpdateDialog = new AlertDialog.Builder(getContext()).create();
        // Touching outside does not close it. The dialog closes through Cancel, the upload-start
        // broadcast, or a failed download.
        startUpdateDialog.setCanceledOnTouchOutside(false);
        startUpdateDialog.setTitle(getString(R.string.information));
        startUpdateDialog.setMessage(getString(R.string.start_firmware_update));
        startUpdateDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Command -1 is also sent when an upload finishes or times out, so Cancel
                        // shares that end-of-update path. A download still running sends nothing.
                        uploadToDeviceThread.interrupt();
                        // Interrupting the worker only sets a flag. The worker checks that flag
                        // after the download returns, and then does not send the firmware.
                        CommandHandler.issueCommand(CommandFlags.DEFAULT_REQUEST);
                        dialogInterface.dismiss();
                    }
                });
    }

    private void initialiseLoadingModal() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_progress_firmware_update, null);
        dialogBuilder.setView(dialogView);
        AlertDialog loadingModal = dialogBuilder.create();
        loadingModal.setCancelable(false);
        loadingModal.setCanceledOnTouchOutside(false);
    }

    private void onMessageReceiveFromBluetooth() {
        // The three actions cover the upload starting, the upload finishing, and a timeout. Each
        // is matched by its exact string in onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("uploadingDataHandFirmware");
        filter.addAction("uploadedDataHandFirmware");
        filter.addAction("firmware_timeout_broadcast");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(bluetoothMsgReceiver, filter);
    }

    private BroadcastReceiver bluetoothMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("uploadingDataHandFirmware".equals(intent.getAction())) {
                // The waiting modal gives way to the LoadingDialog activity.
                startUpdateDialog.dismiss();
                Intent loadingIntent = new Intent(context, LoadingDialog.class);
                // With NO_HISTORY, the loading screen is not kept on the back stack once the user
                // leaves it.
                loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // NEW_TASK is required because the context here may not be an Activity.
                loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(loadingIntent);
            }
            else if ("uploadedDataHandFirmware".equals(intent.getAction())) {
                // Completion and timeout both send DEFAULT_REQUEST, as Cancel does, and differ
                // only in their toast.
                CommandHandler.issueCommand(CommandFlags.DEFAULT_REQUEST);
                Toast.makeText(context, getString(R.string.firmware_upload_complete), Toast.LENGTH_LONG).show();
            }
            else if ("firmware_timeout_broadcast".equals(intent.getAction())) {
                CommandHandler.issueCommand(CommandFlags.DEFAULT_REQUEST);
                Toast.makeText(context, getString(R.string.connection_time_out), Toast.LENGTH_LONG).show();
            }
        }
    };

    private void initialiseRadioGroupListener() {
        rdGrpFirmwareType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Only the two known radio ids set a firmware type. Any id fetches with the
                // container name that was chosen.
                String containerName = "";
                if (i == R.id.rdBtnBluetherm) {
                    AzureAccountStorageUtility.selectedFirmwareType = "bt";
                    containerName = NAME_OF_BLOB_STORAGE_CONTAINER_BLUETHERM;
                }
                else if (i == R.id.rdBtnDravonex) {
                    AzureAccountStorageUtility.selectedFirmwareType = "nl";
                    containerName = NAME_OF_BLOB_STORAGE_CONTAINER_DRAVONEX;
                }
                initialiseFirmwareVersions(containerName);
            }
        });
    }

    public void uploadFirmwareToDeviceSequence() {
        uploadToDeviceThread = new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void run() {
                // The selection is resolved here on the worker thread, using the type, position
                // and list as they stand when the download starts.
                boolean downloaded = azureUtil.downloadBinaryFile(getSelectedFirmware().getUrl());
                // Cancel pressed during the download interrupts this thread: nothing is sent.
                if (Thread.currentThread().isInterrupted()) return;
                if (!downloaded) {
                    lstViewVersionNumber.post(new Runnable() {
                        @Override
                        public void run() {
                            startUpdateDialog.dismiss();
                            // The toast is shown inside the posted Runnable, so it runs on the UI
                            // thread.
                            Toast.makeText(lstViewVersionNumber.getContext(), "error: firmware is not downloaded", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                // The size and bytes are read from azureUtil only after the download has reported
                // success.
                CommandHandler.issueCommand(CommandFlags.SET_FIRMWARE_UPDATE_REQUEST, azureUtil.getFirmwareSize(), azureUtil.getFirmware());
            }
        });
        uploadToDeviceThread.start();
        // The modal is shown on the UI thread right after the worker starts. Its Cancel button is
        // the only way the user can stop the send.
        startUpdateDialog.show();
    }

    private FirmwareVersion getSelectedFirmware() {
        // If the type is neither "nl" nor "bt", this empty FirmwareVersion is returned.
        FirmwareVersion selectedVersion = new FirmwareVersion();

        // For example, with type "nl" and selectedDravonexPos 2, the entry at index 2 of the list
        // currently fetched is returned.
        if (AzureAccountStorageUtility.selectedFirmwareType.equals("nl")) {
            selectedVersion = firmwareVersions.get(AzureAccountStorageUtility.selectedDravonexPos);
        }
        else if (AzureAccountStorageUtility.selectedFirmwareType.equals("bt")) {
            selectedVersion = firmwareVersions.get(AzureAccountStorageUtility.selectedBlueThermPos);
        }
        return selectedVersion;
    }

    @Override
    public void onClick(View view) {
        // The list loads in the background: nothing can be chosen before it has arrived.
        if (view.getId() == R.id.btnUpdateFirmware && !firmwareVersions.isEmpty()) {
            uploadFirmwareToDeviceSequence();
        }
    }

    @Override
    public void onDestroyView() {
        // This pairs with the registration in onMessageReceiveFromBluetooth, so each view has a
        // single live receiver.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bluetoothMsgReceiver);
        super.onDestroyView();
    }
}
