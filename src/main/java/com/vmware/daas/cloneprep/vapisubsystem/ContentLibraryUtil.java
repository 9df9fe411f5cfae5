/*
 * Finds or creates a published local content library on vCenter through an IVapiSubsystem.
 * createPublishLibrary first asks getExistingLibrary to scan the local libraries for a published
 * one with the same name, ignoring case, and returns it if one is found. Otherwise it builds a
 * published, datastore-backed library spec, creates the library, and reads it back by the returned
 * id. Any failure in the lookup or the creation is logged and rethrown as CPVapiException.
 */
package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.content.LibraryModel;
import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.StorageBacking;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.util.Assert;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ContentLibraryUtil {

    private static final CPLogger logger = new CPLogger(ContentLibraryUtil.class);

    public static LibraryModel createPublishLibrary(String libraryName,
            String pubLibPassword, String targetDsMoId, IVapiSubsystem vapiSubsystem)
                    throws CPVapiException {

        LibraryModel libraryModel = null;
        Assert.notNull(vapiSubsystem, "vapiSubsystem can not be null");

        logger.info("Request to create a content library {} on vCenter",
                new Object[] { libraryName });
        try {
            // Reusing a match by name means a repeat call returns the existing library instead of
            // creating a duplicate; the existing library's datastore and password are not compared
            // with the arguments.
            libraryModel = getExistingLibrary(libraryName, true, vapiSubsystem);
            if (libraryModel != null) {
                return libraryModel;
            }

            StorageBacking storageBacking = new StorageBacking();
            storageBacking.setDatastoreId(targetDsMoId);
            storageBacking.setType(StorageBacking.Type.DATASTORE);

            PublishInfo pubInfo = new PublishInfo();
            pubInfo.setPublished(true);

            // Only a null password gives anonymous access (NONE); any non-null value, including an
            // empty one, turns on BASIC authentication.
            if (pubLibPassword != null) {
                pubInfo.setAuthenticationMethod(PublishInfo.AuthenticationMethod.BASIC);
                pubInfo.setPassword(pubLibPassword.toCharArray());
            } else {
                pubInfo.setAuthenticationMethod(PublishInfo.AuthenticationMethod.NONE);
            }

            LibraryModel pubSpec = new LibraryModel();
            pubSpec.setName(libraryName);
            pubSpec.setType(LibraryModel.LibraryType.LOCAL);
            pubSpec.setPublishInfo(pubInfo);
            pubSpec.setStorageBackings(Collections.singletonList(storageBacking));

            // Every call passes a new random UUID as the create token.
            final String pubToken = UUID.randomUUID().toString();
            String libraryId = vapiSubsystem.createLocalLibrary(pubToken, pubSpec);
            // The library is read back by id, so the caller gets the server's model rather than
            // the spec that was sent.
            libraryModel = vapiSubsystem.getLocalLibraryInfo(libraryId);

        } catch (Exception exception) {
            logger.error("Error creating publish library with name {}", new Object[] { libraryName});
            throw new CPVapiException(exception);
        }

        return libraryModel;
    }

    public static LibraryModel getExistingLibrary(String libraryName, boolean isPublished,
            IVapiSubsystem vapiSubsystem) throws CPVapiException {
        LibraryModel libraryInfo = null;

        // Info is fetched one library at a time, so the cost grows with the library count, and the
        // first match in list order wins.
        List<String> libraries = vapiSubsystem.getLocalLibraries();
        for (String libraryId : libraries) {
            libraryInfo = vapiSubsystem.getLocalLibraryInfo(libraryId);
            if (libraryInfo != null && libraryInfo.getName().equalsIgnoreCase(libraryName)
                    && libraryInfo.getPublishInfo().getPublished() == isPublished) {
                logger.info("The library with name " + libraryName + "exists...");
                return libraryInfo;
            }
        }
        // Null means no match, including when there are no local libraries.
        return null;
    }
}
