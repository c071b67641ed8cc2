// Stand-in for the FMS client library's FMSException, which no registry serves: a checked
// exception with a message.
package com.teamcenter.fms.util;

public class FMSException extends Exception
{
    public FMSException(String Message)
    {
        super(Message);
    }
}
