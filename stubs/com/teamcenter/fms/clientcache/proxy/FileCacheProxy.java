// Stand-in for the FMS client library's FileCacheProxy, which no registry serves. Its store is the
// folder that the environment variable FMS_HOME names, and a ticket is the name of a file in it.
package com.teamcenter.fms.clientcache.proxy;

import com.teamcenter.fms.util.FMSException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileCacheProxy
{
    private File Store;

    public void Init() throws FMSException
    {
        String Home = System.getenv("FMS_HOME");
        if (Home == null || !new File(Home).isDirectory())
            throw new FMSException("FMS_HOME is not an existing folder: " + Home);
        Store = new File(Home);
    }

    public String RegisterTicket(String Ticket) throws FMSException
    {
        // A ticket must be a plain file name: no folder part, and not "." or "..".
        if (Ticket.isEmpty() || Ticket.equals(".") || Ticket.equals("..")
            || !new File(Ticket).getName().equals(Ticket))
            throw new FMSException("Not a valid ticket: \"" + Ticket + "\"");
        return Ticket;
    }

    public void DownloadFileToLocation(String Policy, Object Unused1, Object Unused2, String RegTicket,
                                       String DestPath, String DestFile) throws FMSException
    {
        // A null DestPath leaves DestFile relative to the current folder.
        Copy(new File(Store, RegTicket), new File(DestPath, DestFile));
    }

    public void UploadFileToPLM(String RegTicket, Object Unused1, Object Unused2, String FileName)
        throws FMSException
    {
        Copy(new File(FileName), new File(Store, RegTicket));
    }

    private static void Copy(File Source, File Dest) throws FMSException
    {
        if (!Source.isFile())
            throw new FMSException("No such file: " + Source.getPath());
        try
        {
            Files.copy(Source.toPath(), Dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException CopyEx)
        {
            throw new FMSException("Copy to " + Dest.getPath() + " failed: " + CopyEx);
        }
    }
}
