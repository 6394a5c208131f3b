package net.dravonex.nowlogapp.utility;

import static org.junit.Assert.assertEquals;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dravonex.nowlogapp.domain.FirmwareVersion;

/** Needs Azurite's blob service (stubs/azurite/start.sh), as .ci/run starts it. */
@RunWith(RobolectricTestRunner.class)
public class AzureAccountStorageUtilityTest {

    /** Puts a file into a container of Azurite (made with public access `blob` if new), as the maker uploads firmware. */
    public static CloudBlockBlob putBlob(String container, String name, byte[] bytes) throws Exception {
        CloudBlobContainer blobContainer = CloudStorageAccount.parse(System.getProperty("nowlog.storage"))
                .createCloudBlobClient().getContainerReference(container);
        // Kept if it already exists, so the second put and later runs reuse it.
        blobContainer.createIfNotExists(BlobContainerPublicAccessType.BLOB, null, null);
        CloudBlockBlob blob = blobContainer.getBlockBlobReference(name);
        // Replaces any blob of the same name, so reruns start from the same content.
        blob.uploadFromByteArray(bytes, 0, bytes.length);
        return blob;
    }

    /** The version is the part between the file name's second and last dash. */
    @Test
    public void versionNamesFromFileNames() throws Exception {
        // "DH-BT-1.2.3-firmware.bin" gives 1.2.3, shown as V1.2.3. In the next name the dash
        // inside 10.4.0-rc2 stays, because only the last dash ends the version.
        putBlob("dh-names", "DH-BT-1.2.3-firmware.bin", new byte[]{1});
        putBlob("dh-names", "DH-NL-10.4.0-rc2-firmware.bin", new byte[]{2});
        AzureAccountStorageUtility storage = new AzureAccountStorageUtility(RuntimeEnvironment.getApplication());

        List<String> names = new ArrayList<>();
        for (FirmwareVersion version : storage.getFirmwareVersions("dh-names")) {
            names.add(version.getFirmwareVersion());
        }
        // The expected order is that of the blob names, DH-BT before DH-NL.
        assertEquals("[V1.2.3, V10.4.0-rc2]", names.toString());
    }
}
