//--------------------------------------------------------------------------------------
// SettingsStore class
// RMS-backed store of int arrays, one array per record, records numbered from 1.
//--------------------------------------------------------------------------------------

final class SettingsStore
{
/**
 * Opened once in the constructor with create set, so the first run makes an empty "translator"
 * store; any record-store failure exits the application.
 */
private javax.microedition.rms.RecordStore store = null;

SettingsStore()
{
  try
  {
    store = javax.microedition.rms.RecordStore.openRecordStore("translator",true);
  } catch (javax.microedition.rms.RecordStoreException ex) { System.exit(1); }
}

void
write(int recordId, int[] pkgIn)
{
  // DataOutputStream packs each int as four big-endian bytes, so an array of n ints gives a record
  // of 4n bytes.
  java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
  java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
  try
  {
    for (int i = 0; i < pkgIn.length; i++)
    {
      dos.writeInt(pkgIn[i]);
    }
  } catch (java.io.IOException ex) { System.exit(1); }
  byte[] pkg = baos.toByteArray();
  try
  {
    // Ids past the current count are appended rather than set, so the record gets the id the store
    // assigns: writing record 3 into a store that has only ever held one record creates record 2.
    if ( recordId > count() )
    {
      store.addRecord(pkg,0,pkg.length);
    } else
    {
      store.setRecord(recordId,pkg,0,pkg.length);
    }
  } catch (javax.microedition.rms.RecordStoreException ex) { System.exit(1); }
}

void
read(int recordId, int[] pkgOut)
{
  // A missing record leaves pkgOut untouched, so callers keep their defaults, while a record
  // shorter than pkgOut ends the application.
  if ( recordId > count() ) return;
  try
  {
    java.io.ByteArrayInputStream baos = new java.io.ByteArrayInputStream(store.getRecord(recordId));
    java.io.DataInputStream dis = new java.io.DataInputStream(baos);
    try
    {
      for (int i = 0; i < pkgOut.length; i++)
      {
        pkgOut[i] = dis.readInt();
      }
    } catch (java.io.EOFException ex) { System.exit(1); };
  } catch (javax.microedition.rms.RecordStoreException ex) { System.exit(1);
  } catch (java.io.IOException ex) { System.exit(1); }
}

int
count()
{
  int count = 0;
  try
  {
    // Record ids start at 1, so this count is also the highest id as long as no record has been
    // deleted.
    count = store.getNumRecords();
  } catch (javax.microedition.rms.RecordStoreException ex) { System.exit(1); }
  return count;
}

void
close()
{
  try
  {
    store.closeRecordStore();
  } catch (javax.microedition.rms.RecordStoreException ex) { System.exit(1); }
}

}
