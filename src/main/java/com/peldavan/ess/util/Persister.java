package com.peldavan.ess.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Utility class for an object to persist itself and also retrieve persisted
 * information.
 */
public class Persister {

    /**
     * Persists an object to the specified filename.
     *
     * @param object   The Object to persist.
     * @param fileName The filename to persist the object into.
     * @throws Exception Thrown when some errors occur during persistence.
     */
    public static void Persist(Object object, String fileName) throws Exception {

        try (FileOutputStream out = new FileOutputStream(fileName);
             ObjectOutputStream objectOut = new ObjectOutputStream(out)) {
            objectOut.writeObject(object);

        } catch (FileNotFoundException e) {
            throw new Exception("File Not Found while attempting persist: " + e);

        } catch (IOException e) {
            throw new Exception("IOException while attempting persist: " + e);
        }

    }

    /**
     * Attempts to read an object from the given file. This method assumes that
     * you're using this method on properly persisted files, as this method will
     * not validate that the object read is of the same type.
     *
     * @param fileName The filename from which to retrieve the object.
     * @return The object retrieved from the file.
     * @throws Exception Thrown when some errors occur during persistence.
     */
    public static Object GetPersisted(String fileName) throws Exception {
        Object object = null;

        try (FileInputStream in = new FileInputStream(fileName);
             ObjectInputStream objectIn = new ObjectInputStream(in)) {
            object = objectIn.readObject();

        } catch (FileNotFoundException e) {
            throw new Exception("File Not Found while attempting getPersisted: " + e);

        } catch (IOException e) {
            throw new Exception("IOException while attempting getPersisted: " + e);

        } catch (ClassNotFoundException e) {
            throw new Exception("ClassNotFoundException while attempting getPersisted: " + e);
        }

        return object;

    }


}
