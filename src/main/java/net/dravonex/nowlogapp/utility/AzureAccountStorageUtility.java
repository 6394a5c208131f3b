/*
 * Lists firmware blobs in an Azure Storage container, downloads a chosen one over HTTP into a
 * single firmware.bin in the app's data directory, and reads that file back as bytes or as a size.
 * getFirmwareVersions builds FirmwareVersion entries from each blob's URI, a version string cut
 * from its file name, and its last-modified time. A URL from such an entry can then be passed to
 * downloadBinaryFile. getFirmware and getFirmwareSize only see what the latest download wrote, so
 * the download must come first.
 */
package net.dravonex.nowlogapp.utility;

import android.content.Context;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobProperties;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.util.ArrayList;

import net.dravonex.nowlogapp.domain.FirmwareVersion;

public class AzureAccountStorageUtility {

    /**
     * Default connection string; getFirmwareVersions uses the nowlog.storage system property
     * instead when that property is set.
     */
    public final String STORAGE_CONNECTION_STRING = "DefaultEndpointsProtocol=https;" + "AccountName=exampleaccount;" + "AccountKey=<ACCOUNT_KEY>"
            + ";EndpointSuffix=core.windows.net";

    private CloudBlobClient blobClient;
    private CloudBlobContainer container;
    private CloudStorageAccount storageAccount;
    private Context context;

    /**
     * Static, so these selections are shared by all instances and outlive them. They start at
     * firmware type bt and at position 0 for both lists.
     */
    public static String selectedFirmwareType = "bt";
    public static int selectedBlueThermPos = 0;
    public static int selectedDravonexPos = 0;


    public AzureAccountStorageUtility(Context context) {
        this.context = context;
    }

    /**
     * Builds the account, client and container reference again on every call, so location may name
     * any container. For each listed blob it fetches the attributes, one extra request per blob,
     * to read the last-modified time. On a URISyntaxException, InvalidKeyException or
     * StorageException the error is printed and the entries gathered so far are returned, possibly
     * none.
     */
    public ArrayList<FirmwareVersion> getFirmwareVersions(String location) {
        ArrayList<FirmwareVersion> firmwareVersionList = new ArrayList<>();

        try {

            CloudStorageAccount storageAccount = CloudStorageAccount.parse(System.getProperty("nowlog.storage", STORAGE_CONNECTION_STRING));
            blobClient = storageAccount.createCloudBlobClient();
            container = blobClient.getContainerReference(location);

            for(ListBlobItem blobItem : container.listBlobs()) {

                // DECLARE REQUIRED VARIABLES
                String url = blobItem.getUri().getPath();

                // The URI path begins with the container name, e.g. /container/abc-bt-1.4-x.bin,
                // and the blob reference needs only the last segment.
                String fileName = getFileName(url);
                CloudBlockBlob blob = container.getBlockBlobReference(fileName);

                // DOWNLOAD BLOB DETAILS
                blob.downloadAttributes();

                BlobProperties properties = blob.getProperties();

                // COLLECT BLOB DETAILS INTO THE LIST
                FirmwareVersion firmwareVersion = new FirmwareVersion();
                firmwareVersion.setUrl(blobItem.getUri() + " ");
                firmwareVersion.setFirmwareVersion(extractVersionNumber(fileName));
                // Stored as epoch milliseconds.
                firmwareVersion.setUploadDate(properties.getLastModified().getTime());
                firmwareVersionList.add(firmwareVersion);
            }

        } catch (URISyntaxException | InvalidKeyException | StorageException e) {
            e.printStackTrace();
        }

        return firmwareVersionList;
    }

    /**
     * True once the whole file is stored as firmware.bin; false when the download failed, and then
     * the file must not be sent.
     */
    public boolean downloadBinaryFile(String link) {

        HttpURLConnection connection = null;
        try {
            URL url = new URL(link);

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            // DIRECTORIES FOR DOWNLOADED BINARY FILE
            File binFile = new File(context.getFilesDir().getParent(), "firmware.bin");
            // createNewFile does nothing if the file already exists. The stream below opens with
            // append false, so an older firmware.bin is truncated and replaced.
            binFile.createNewFile();

            // DOWNLOAD FILE TO LOCAL DEVICE
            try (FileOutputStream fileOutputStream = new FileOutputStream(binFile, false);
                 InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end of the stream, which ends the loop. With a non-empty
                // buffer it never returns 0.
                while ((length = in.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, length);
                }
                fileOutputStream.flush();
            }
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            // An HTTP error status also ends up here, because HttpURLConnection.getInputStream
            // throws IOException for it. A partly written firmware.bin can remain on disk.
            return false;
        } finally {
            // Runs on both success and failure, releasing the connection once connect has been
            // attempted.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads firmware.bin wholly into memory in 1 KB chunks. Returns null when the file is missing
     * or unreadable, so callers must check for null.
     */
    public byte[] getFirmware () {

        File firmwareBin = new File(context.getFilesDir().getParent(), "firmware.bin");

        try {
            // ASSIGN DIRECTORY FILE AS INPUT STREAM
            InputStream is = new FileInputStream(firmwareBin);

            // READ THE FILE
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[1024];

            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
            is.close();

            // RETURN THE BYTE ARRAY
            return buffer.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * File.length returns 0 when firmware.bin does not exist, so a size of zero also covers the
     * case where nothing has been downloaded yet.
     */
    public long getFirmwareSize() {
        File firmwareBin = new File(context.getFilesDir().getParent(), "firmware.bin");
        return firmwareBin.length();
    }

    /**
     * Returns the text after the last slash, e.g. /c/abc-bt-1.4-x.bin gives abc-bt-1.4-x.bin. The
     * scan stops before index 0, so a string whose only slash is at the start is returned whole.
     */
    private String getFileName(String url) {

        int startIndex = 0;

        for (int i = url.length() - 1; i > 0 ; i--) {
            if (url.charAt(i) == '/') {
                startIndex = i + 1;
                break;
            }
        }

        return url.substring(startIndex);
    }

    /**
     * Takes the text between the second dash and the last dash and prefixes V. For
     * abc-bt-1.4-x.bin the second dash is at index 6 and the last at index 10, giving V1.4. The
     * name needs at least three dashes so that the second dash comes before the last one.
     */
    private String extractVersionNumber(String str) {

        int startIndex = 0;
        int endIndex = 0;

        int dashCounter = 0;

        for (int i = str.length() - 1; i > 0; i--) {
            if (str.charAt(i) == '-') {
                endIndex = i;
                break;
            }
        }

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '-') {
                dashCounter++;
                if (dashCounter == 2) {
                    startIndex = i;
                    break;
                }
            }
        }

        return "V" + str.substring(startIndex + 1, endIndex);
    }
}
