/*
 * Downloads a file from, or uploads a file to, Teamcenter FMS through a FileCacheProxy, chosen by
 * a command-line mode of get or put. main optionally opens an appending log, then the chosen
 * transfer builds a proxy with retries, registers the given ticket and transfers the file using
 * the registered ticket. Every step writes to the shared static log, and the process exit code is
 * 0 only when the transfer succeeds.
 */
package com.jalvavel;

import com.teamcenter.fms.clientcache.proxy.FileCacheProxy;
import com.teamcenter.fms.util.FMSException;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class sttcfms
{
    /**
     * Log state is shared by all methods and set once by CreateLog, which must run first: UseLog
     * stays null until then, so LogOut or CloseLog would fail unboxing it.
     */
    private static  FileWriter LogFile;
    private static  Boolean    UseLog;
    private static  SimpleDateFormat DateFormat;

    private static void CreateLog(String[] args) throws Exception
    {
        // Logging is on only with exactly four arguments, the fourth being the log path; three or
        // five or more arguments leave it off.
        UseLog = (args.length == 4);
        if (!UseLog) return;

        DateFormat = new SimpleDateFormat("E dd.MM.yyyy HH:mm:ss.SSS zzz");
        // Append mode makes repeated runs accumulate in one file.
        LogFile    = new FileWriter(args[3], true);
    }

    private static void CloseLog() throws Exception
    {
        if (!UseLog) return;
        LogFile.close();
    }

    private static void LogOut(String str) throws Exception
    {
        if (!UseLog) return;

        // An empty string writes a bare newline with no timestamp, which main uses to separate
        // runs.
        if (str.isEmpty())
            LogFile.append("\n");
        else
        {
            LogFile.append(DateFormat.format(new Date()) + ": " + str + "\n");
        }
    }

    private static FileCacheProxy CreateProxy() throws Exception
    {
        FileCacheProxy CacheProxy = null;
        LogOut("Try to create FileCacheProxy");
        int CProxyCnt = 0;
        // Up to ten constructor attempts with no pause; the post-increment lets counts 0 through 9
        // pass. A link error returns null at once instead of retrying.
        while(CacheProxy == null && CProxyCnt++ < 10)
        {
            try { CacheProxy = new FileCacheProxy(); }
            catch(java.lang.UnsatisfiedLinkError cpex)
            {
                LogOut("Exception while creating LogFileCacheProxy: " + cpex.getMessage());
                return null;
            }
        }
        if (CacheProxy == null)
        {
            LogOut("FileCacheProxy is null");
            return null;
        }
        LogOut("FileCacheProxy created");

        LogOut("Try to initialize FileCacheProxy");
        try
        {
            CacheProxy.Init();
        }
        catch (FMSException fmsex)
        {
            LogOut("Exception while proxy.Init: " + fmsex.getMessage());
            // The failed proxy is dropped, so the outer retry loop constructs a fresh one.
            return null;
        }
        LogOut("FileCacheProxy initialized");
        return CacheProxy;
    }

    private static FileCacheProxy TryToCreateProxy() throws Exception
    {
        FileCacheProxy CacheProxy = null;

        LogOut("TryToCreateProxy");
        // Повторяем попытки создания прокси с паузой между ними
        int StepCnt = 0;
        // Up to 100 rounds, sleeping 100 ms after each failure, including the last, so roughly ten
        // seconds of sleep in the worst case.
        while (CacheProxy == null && StepCnt++ < 100)
        {
            LogOut("step " + StepCnt);
            CacheProxy = CreateProxy();
            if (CacheProxy == null) Thread.sleep(100);
        }
        if (CacheProxy == null)
        {
            LogOut("TryToCreateProxy is fail");
            return null;
        }
        LogOut("TryToCreateProxy successfull");
        return CacheProxy;
    }

    private static String RegisterTicket(FileCacheProxy FCProxy, String Ticket) throws Exception
    {
        // An empty string is the failure signal, so an empty registration result is also treated
        // as failure by callers.
        String RegTicket = "";
        try
        {
            RegTicket = FCProxy.RegisterTicket(Ticket);
        }
        catch(FMSException RegEx)
        {
            LogOut("Exception while registering ticket: " + RegEx.getMessage());
            return "";
        }
        LogOut("Registered ticket: " + RegTicket);
        return RegTicket;
    }

    private static int DownloadFile(String Ticket, String FileName) throws Exception
    {
        LogOut("Downloading file from FMS Teamcenter");
        LogOut("File ticket: " + Ticket);
        LogOut("File name: " + FileName);

        FileCacheProxy FCProxy = TryToCreateProxy();
        if (FCProxy == null) return 1;

        // Register ticket in FMS Teamcenter
        String RegTicket = RegisterTicket(FCProxy, Ticket);
        if (RegTicket.isEmpty()) return 1;

        // Download file
        // Файл указан с полным путем, он разбивается на каталог и имя.
        try
        {
            File       FileInfo  = new File(FileName);
            // For a path like /data/a.txt this yields directory /data and name a.txt; a bare file
            // name gives a null parent, passed on as is.
            String     DestPath  = FileInfo.getParent();
            String     DestFile  = FileInfo.getName();
            FCProxy.DownloadFileToLocation("IMD", null, null, RegTicket, DestPath, DestFile);
            LogOut("DownloadFileToLocation: " + FileInfo.getPath());
        }
        catch(FMSException DownloadEx)
        {
            LogOut("Exception while DownloadFileToLocation: " + DownloadEx.getMessage());
            return 1;
        }

        LogOut("Downloading successful");
        return 0;
    }

    private static int UploadFile(String Ticket, String FileName) throws Exception
    {
        LogOut("Uploading file to FMS Teamcenter");
        LogOut("File ticket: " + Ticket);
        LogOut("File name: " + FileName);

        FileCacheProxy FCProxy = TryToCreateProxy();
        if (FCProxy == null) return 1;

        // Register ticket in FMS Teamcenter
        String RegTicket = RegisterTicket(FCProxy, Ticket);
        if (RegTicket.isEmpty()) return 1;

        // Upload file
        try
        {
            // Unlike download, the full path is passed unsplit.
            FCProxy.UploadFileToPLM(RegTicket, null, null, FileName);
            LogOut("UploadFileToPLM: " + FileName);
        }
        catch(FMSException UExcp)
        {
            LogOut("Exception while UploatFileToPLM: " + UExcp.getMessage());
            return 1;
        }

        LogOut("Uploading succesfull");
        return 0;
    }

    public static void main(String[] args) throws Exception
    {
        // Проверка числа аргументов (лог еще не открыт, поэтому выдается только код возврата)
        if (args.length < 3)
        {
            // Fewer than three arguments exits with 1 before any log exists.
            System.exit(1);
            return;
        }

        CreateLog(args);

        LogOut("FMS_HOME=" + System.getenv("FMS_HOME"));
        LogOut("PATH=" + System.getenv("PATH"));

        // Stays 1 for an unknown mode or when a transfer throws.
        int RetCode = 1;
        try
        {
            // Режим работы: get, put
            if (args[0].equals("get"))
            {
                // Параметры: имя тикета, полное имя копируемого файла
                RetCode = DownloadFile(args[1], args[2]);
            }
            // Any other mode skips both branches and exits with 1.
            if (args[0].equals("put"))
            {
                // Параметры: имя тикета, полное имя копируемого файла
                RetCode = UploadFile(args[1], args[2]);
            }
        }
        finally
        {
            // The finally block runs even on an exception, and System.exit ends the JVM here with
            // RetCode, so the exception never propagates past main.
            LogOut("Return code: " + RetCode);
            LogOut("");
            CloseLog();
            System.exit(RetCode);
        }
    }
}
