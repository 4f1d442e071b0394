/*
 * Stores int arrays as records in one RMS record store, which the constructor opens once. Each int
 * is written as 4 bytes through DataOutputStream. writeRecord adds a new record or overwrites an
 * existing one, and readRecord fills the caller's array in place. Any RMS or I/O failure ends the
 * program with System.exit(1). Callers call close() when they are done.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Класс обеспечивает запись, чтение данных из RMS.
final class LicenseStore {

    private RecordStore recordStore;

    LicenseStore() {
        try {
            // The true argument creates the store if it does not exist yet.
            recordStore = RecordStore.openRecordStore("translator", true);
        } catch (RecordStoreException rse) {
            System.exit(1);
        }
    }

    /**
     * Record size is 4 × data.length, so 5 ints give a 20-byte record.
     */
    final void writeRecord(int nRecordNumber, int[] data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < data.length; i++) {
                dos.writeInt(data[i]);
            }
        } catch (IOException ioe) {
            System.exit(1);
        }
        byte[] array = baos.toByteArray();

        try {
            // With an empty store, record 1 gives 1 > 0, so addRecord is called and nRecordNumber
            // itself is not passed.
            if (nRecordNumber > getRecordCount()) {
                recordStore.addRecord(array, 0, array.length);
            } else {
                recordStore.setRecord(nRecordNumber, array, 0, array.length);
            }
        } catch (RecordStoreException rse) {
            System.exit(1);
        }
    }

    final void readRecord(int nRecordNumber, int[] data) {
        // When the record is absent, data keeps whatever the caller put in it.
        if (nRecordNumber > getRecordCount()) {
            return;
        }
        try {
            ByteArrayInputStream bais =
                new ByteArrayInputStream(recordStore.getRecord(nRecordNumber));
            DataInputStream dis = new DataInputStream(bais);
            try {
                // A record shorter than 4 × data.length bytes reaches EOF and exits; extra
                // trailing bytes are ignored.
                for (int i = 0; i < data.length; i++) {
                    data[i] = dis.readInt();
                }
            } catch (EOFException eofe) {
                System.exit(1);
            }
        } catch (RecordStoreException rse) {
            System.exit(1);
        } catch (IOException ioe) {
            System.exit(1);
        }
    }

    final int getRecordCount() {
        int nRecordCount = 0;
        try {
            nRecordCount = recordStore.getNumRecords();
        } catch (RecordStoreException rse) {
            System.exit(1);
        }
        return nRecordCount;
    }

    final void close() {
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException rse) {
            System.exit(1);
        }
    }
}
