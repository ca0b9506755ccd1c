/*
 * Tests an intervento's client folder dialog and its photo upload through MainActivity and the
 * test server. The Before and After methods reshape ShadowMimeTypeMap so that storage behaves as
 * on a device, then restore it. takePhoto fakes a camera and carries a shot as far as the
 * upload_foto_info dialog. The upload tests call bindService first, because uploads go through the
 * bound APeService. items flattens a list into one space-separated string for comparison.
 */
package com.BraviMex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.DraleBex.APeService;
import com.bN.relayer.DialogInputFragment;
import com.iesse.APeMobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMimeTypeMap;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FolderTest extends InterventiBase {
    /**
     * Storage as on a device, which Robolectric's differs from: the public folders (Download, DCIM)
     * lie in the external storage, and MediaStore takes the app's MIME type "image/jpg" (Robolectric's
     * refuses a type that its MimeTypeMap does not know).
     */
    @Before
    public void deviceStorage() {
        ShadowMimeTypeMap types = shadowOf(MimeTypeMap.getSingleton());
        // Removes Robolectric's defaults, so only the three types added here are known.
        types.clearMappings();
        types.addExtensionMimeTypeMapping("jpeg", "image/jpeg");
        types.addExtensionMimeTypeMapping("jpg", "image/jpg");
        types.addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    /** The MIME types are the platform's again for the tests that follow (the shadow keeps its state). */
    @After
    public void platformMimeTypes() throws Exception {
        ShadowMimeTypeMap types = shadowOf(MimeTypeMap.getSingleton());
        types.clearMappings();
        // The shadow is a singleton kept across tests, and clearMappings leaves hasClearedMappings
        // set; resetting it by reflection restores the platform mappings.
        Field cleared = ShadowMimeTypeMap.class.getDeclaredField("hasClearedMappings");
        cleared.setAccessible(true);
        cleared.set(types, false);
    }

    private static String items(ListView l) {
        StringBuilder s = new StringBuilder();
        // Joins each item's toString with single blanks; folders start with "*" and the parent
        // entry is "..".
        for (int i = 0; i < l.getCount(); i++) s.append(i > 0 ? " " : "").append(l.getItemAtPosition(i));
        return s.toString();
    }

    /** Job 15: the client folder listed (GET-FOLDER), a sub-folder opened and a file downloaded into Download. */
    @Test
    public void folderBrowsedAndFileDownloaded() throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "libretto_impianto.pdf");
        // Removes a file left by an earlier run, so the exists check below proves a new download.
        file.delete();
        openList();
        action(openDetail(101), "cartella1");
        Dialog d = dialogFragment("list_files");
        ListView l = d.findViewById(R.id.itemsList);
        assertEquals("*Documenti *Foto note_cliente.txt", items(l));
        tap(l, 0);
        // Inside a sub-folder ".." comes first, so row 2 is libretto_impianto.pdf.
        waitFor(() -> items(l).equals(".. contratto_manutenzione.txt libretto_impianto.pdf"));
        assertEquals("\\Documenti\\", ((TextView) d.findViewById(R.id.tFfooter)).getText().toString());
        tap(l, 2);
        waitFor(file::exists);
        // ISO-8859-1 maps each byte to one character, so the first four bytes are compared as
        // text.
        assertEquals("%PDF", new String(Files.readAllBytes(file.toPath()), 0, 4, "ISO-8859-1"));
        assertFalse(d.isShowing());
    }

    /** A sub-folder that the server refuses (KO) shows the alert and leaves the list usable. */
    @Test
    public void refusedSubfolderLeavesListUsable() throws Exception {
        openList();
        action(openDetail(101), "cartella1");
        Dialog d = dialogFragment("list_files");
        ListView l = d.findViewById(R.id.itemsList);
        synchronized (server.db) {
            // With "Foto" removed, the server refuses row 1, *Foto, and the app shows its alert.
            server.db.getJSONObject("cartelle").getJSONObject("1").remove("Foto");
        }
        tap(l, 1);
        waitFor(() -> lastAlert() != null && message(lastAlert()).equals("Nessun file nella cartella del cliente!"));
        assertTrue(l.isEnabled());
    }

    /** Takes a photo for intervento 101 as far as the dialog that names it; returns the photo's file. */
    private File takePhoto(InterventoFragment f) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // An activity must resolve ACTION_IMAGE_CAPTURE for the app to start the camera.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        action(f, "cartella2");
        Intent shot = nextStarted(main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // the camera writes the photo where the app asked
        OutputStream out = app.getContentResolver().openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, new Intent());
        dialogFragment("upload_foto_info");
        // The dialog's parameters carry the path of the photo file.
        File photo = new File(((DialogInputFragment) main.getSupportFragmentManager().findFragmentByTag("upload_foto_info")).mParameters.getString("filename"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ApeMobile"), photo.getParentFile());
        // Robolectric's MediaStore adds a random number to the name of each file it writes; Android's keeps the name given
        File[] written = photo.getParentFile().listFiles();
        // One file is expected because DCIM/ApeMobile held only this photo; the rename restores
        // the name the app chose, so later checks use its path.
        assertEquals(1, written.length);
        assertTrue(written[0].renameTo(photo) && photo.length() > 0);
        return photo;
    }

    /** Uploads need the bound APeService. */
    private void bindService() {
        APeService service = Robolectric.buildService(APeService.class).create().get();
        // Registers this service's binder, so the app's bindService connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, APeService.class), service.onBind(null));
    }

    /** Job 16: a photo named and uploaded (UPLOAD, then PHOTO-READY) lands in the client's folder; a bad name is refused first. */
    @Test
    public void photoUploadedToClientFolder() throws Exception {
        bindService();
        openList();
        File photo = takePhoto(openDetail(101));
        Dialog d = dialogFragment("upload_foto_info");
        EditText title = d.findViewById(R.id.fieldTitle);
        title.setText("caldaia.jpg");
        click(d, R.id.btnUpload);
        // "caldaia.jpg" is refused with an error on the field, and nothing is uploaded.
        assertEquals("Nome file non valido!", title.getError().toString());
        title.setText("Caldaia (fronte)");
        click(d, R.id.btnUpload);
        waitFor(() -> {
            synchronized (server.db) {
                // The server stores the photo under the title plus ".jpg"; optJSONObject keeps the
                // poll from throwing before the entry exists.
                return server.db.optJSONObject("cartelle").optJSONObject("1").has("Caldaia (fronte).jpg");
            }
        });
        synchronized (server.db) {
            String saved = server.db.getJSONObject("cartelle").getJSONObject("1").getString("Caldaia (fronte).jpg");
            // The server stores "base64," followed by the exact bytes of the photo file.
            assertEquals("base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(photo.toPath())), saved);
        }
    }

    /** Job 16: a photo whose upload is cancelled is deleted. */
    @Test
    public void cancelledPhotoDeleted() throws Exception {
        bindService();
        openList();
        File photo = takePhoto(openDetail(101));
        // Cancelling the dialog, rather than pressing upload, must delete the photo file.
        dialogFragment("upload_foto_info").cancel();
        waitFor(() -> true);
        assertFalse(photo.exists());
    }
}
