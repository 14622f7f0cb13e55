package de.renrator.telidnfcloggerdemo;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.os.Handler;
import android.os.Parcelable;

import de.renrator.telidnfcloggerdemo.Helper.LoggingData;
import de.renrator.telidnfcloggerdemo.Helper.ProgramParameters;
import de.renrator.telidnfcloggerdemo.Request.GetConfigRequest;
import de.renrator.telidnfcloggerdemo.Request.GetMeasurementsRequest;
import de.renrator.telidnfcloggerdemo.Request.SetConfigRequest;
import de.renrator.telidnfcloggerdemo.Response.GetConfigResponse;
import de.renrator.telidnfcloggerdemo.Response.GetMeasurementsResponse;
import de.renrator.telidnfcloggerdemo.Response.GetVersionResponse;
import de.renrator.telidnfcloggerdemo.Response.ResponseHandler;
import de.renrator.telidnfcloggerdemo.Response.SetConfigResponse;

import java.io.IOException;
import java.util.Date;

/**
 * Communication Handler:
 *          helper class to manage communication with renrator standard logger via NDEF messages.
 */
public class CommunicationHandler 
{
    // --- Constants 
    private final boolean       mDebug                        = false;
    /**
     * Record types accepted as coming from a standard logger. Records of any other type are
     * ignored.
     */
    private final static String STANDARD_LOGGER_NDEF_TYPE1    = Constants.NdefExternT312;
    private final static String STANDARD_LOGGER_NDEF_TYPE2    = Constants.NdefExternT312_3;
    private final static String STANDARD_LOGGER_NDEF_TYPE3    = Constants.NdefExternT332;
    
    // --- Member variables 
    private     Handler             mActivityHandler;
    private     Ndef                mNdefTag;                            // the NDEF tag representing the standard logger
    private     byte[]              mUid;                                // the UID of the NDEF tag representing the standard logger
    private     LoggingData         mLoggingData;                        // a helper object storing the measurement data
    /**
     * Written by the worker threads and read through isTagStillPresent(), hence volatile.
     */
    private     volatile boolean    mTagPresent                     = false;    // semaphore
    private     volatile boolean    mReadLogThreadRunning           = false;    // semaphore
    /**
     * Each running flag is set by its thread while it uses the tag, and other threads poll it
     * before taking the tag over.
     */
    private     volatile boolean    mProgramThreadRunning           = false;    // semaphore
    private     volatile boolean    mCheckTagPresentThreadRunning   = false;    // semaphore
    private     volatile ReadLogThread mReadLogThread;
    private     ProgramThread       mProgramThread;
    private     CheckTagPresentThread mCheckTagPresentThread; 

    // ---------------------------------------------------------------------------------------------
    //  Constructor:
    //      inits class values upon reception of an NDEF intent
    //
    protected CommunicationHandler(Handler _activityMsgHandler, Intent _ndefIntent, ProgramParameters _programParams)
    {
        // Any other intent action leaves every field null and the tag not present.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(_ndefIntent.getAction()))
        {
            mActivityHandler = _activityMsgHandler;
            mNdefTag = Ndef.get(_ndefIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            
            // The ID extra is optional; without it mUid stays null.
            if (_ndefIntent.hasExtra(NfcAdapter.EXTRA_ID))
                mUid = _ndefIntent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            
            NdefMessage[] ndefMsgs;
            
            // Without the extra, the message is read directly from the tag. The connection is
            // closed again in finally, so later threads can connect on their own.
            if (!_ndefIntent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES))
            {
                ndefMsgs = new NdefMessage[1];
                try 
                {
                    mNdefTag.connect();
                    if(mNdefTag.isConnected())
                        ndefMsgs[0] = mNdefTag.getNdefMessage();
                } 
                catch (FormatException e) 
                {
                    if (mDebug)
                        e.printStackTrace();
                }
                catch (IOException e)
                {
                    if (mDebug)
                        e.printStackTrace();
                
                    // tag lost: notify about tag lost
                    notifyTagLost();                    
                    return;
                }
                finally
                {
                    try 
                    {
                        mNdefTag.close();
                    } 
                    catch (IOException e) 
                    {
                        e.printStackTrace();
                    }
                }                
            }
            else
            {
                // Android has already read the NDEF messages, get them 
                Parcelable[] rawMsgs = _ndefIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                ndefMsgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) 
                {
                    ndefMsgs[i] = (NdefMessage) rawMsgs[i];
                }
            }
            
            if (ndefMsgs != null)
            {
                // from now on tag is present
                mTagPresent = true;
                
                // check if it's from a standard logger (an empty or unreadable tag gives no message)
                if (ndefMsgs.length == 1 && ndefMsgs[0] != null)
                {
                    NdefRecord[] records = ndefMsgs[0].getRecords();
                    for (NdefRecord ndr : records)
                    {
                        // if it has a record from standard logger
                        if (ndr != null && checkNdefRecordType(ndr))
                        {
                            // set log text record to activity for display
                            if (mActivityHandler != null)
                                mActivityHandler.obtainMessage(Constants.SERNO_READ, new String(ndr.getPayload())).sendToTarget();

                            // wait a little bit, hopefully the other NDEF records are there now:
                            try 
                            {
                                // Gives the logger time to add its reply records after the first
                                // record was seen. The message is then read again from the tag,
                                // not from the intent.
                                Thread.sleep(200);
                            } 
                            catch (InterruptedException e) 
                            {
                                e.printStackTrace();
                            }
                            
                            // read the NDEF message again
                            ndefMsgs = new NdefMessage[1];
                            try 
                            {
                                mNdefTag.connect();
                                if(mNdefTag.isConnected())
                                    ndefMsgs[0] = mNdefTag.getNdefMessage();
                            } 
                            catch (FormatException e) 
                            {
                                if (mDebug)
                                    e.printStackTrace();
                            }
                            catch (IOException e)
                            {
                                if (mDebug)
                                    e.printStackTrace();

                                // tag lost: notify about tag lost
                                notifyTagLost();                    
                                return;
                            }
                            finally
                            {
                                try 
                                {
                                    mNdefTag.close();
                                } 
                                catch (IOException e) 
                                {
                                    e.printStackTrace();
                                }
                            }                
                            
                            // scan for NDEF records; an empty or unreadable tag gives none
                            records = ndefMsgs[0] != null ? ndefMsgs[0].getRecords() : new NdefRecord[0];
                            for (NdefRecord ndefReply : records)
                            {
                                // if it's from a logger: handle response
                                if (ndefReply != null && checkNdefRecordType(ndefReply))
                                {
                                    Object responseObject = ResponseHandler.decodeResponse(ndefReply.getPayload());
                                    // Each logger record is decoded and handled. Several matching
                                    // records each trigger their own handling.
                                    handleResponse(responseObject, _programParams);
                                }
                            }
                        }
                    }
                }
            }
        }
    }    

    // ---------------------------------------------------------------------------------------------
    //  checkNdefRecordType():
    //      verifies if a NDEF record is from a standard logger
    //
    private boolean checkNdefRecordType(NdefRecord _record)
    {
        boolean isStandardLoggerRecord = false;
        
        // Only external-type records are considered, and the type must match one of the three
        // constants exactly and case-sensitively.
        if (_record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE)
        {
            String type = new String(_record.getType());
            switch (type)
            {
                case STANDARD_LOGGER_NDEF_TYPE1:
                case STANDARD_LOGGER_NDEF_TYPE2:
                case STANDARD_LOGGER_NDEF_TYPE3:
                    isStandardLoggerRecord = true;
                    break;
            }
        }
        
        return isStandardLoggerRecord;
    }
        
    
    // ---------------------------------------------------------------------------------------------
    //  dispose():
    //      disposes class: stops threads if running
    //
    protected void dispose()
    {
        // Cleared first so that threads still finishing skip their messages; every post checks for
        // null. The stop calls below only set flags, and the threads end at their next loop check.
        mActivityHandler = null;
                
        stopReadLogThread();
        stopProgramThread();
        stopCheckTagPresentThread();
    }
    
    // ---------------------------------------------------------------------------------------------
    //  stopReadLogThread():
    //      stops read log thread
    //
    private void stopReadLogThread()
    {
        if (mReadLogThread != null)
        {
            mReadLogThread.cancel();
            mReadLogThread = null;
        }
    }
    
    // ---------------------------------------------------------------------------------------------
    //  stopProgramThread():
    //      stops program thread
    //
    private void stopProgramThread()
    {
        if (mProgramThread != null)
        {
            mProgramThread.cancel();
            mProgramThread = null;
        }
    }
    
    // ---------------------------------------------------------------------------------------------
    //  stopCheckTagPresentThread():
    //      stops check tag present thread
    //
    private void stopCheckTagPresentThread()
    {
        if (mCheckTagPresentThread != null)
        {
            mCheckTagPresentThread.cancel();
            mCheckTagPresentThread = null;
        }
    }
    
    // ---------------------------------------------------------------------------------------------
    //  startProgram():
    //     starts the process of programming the logger attached
    //
    protected void startProgram(ProgramParameters _programParams)
    {
        // attempt to stop the running threads
        stopReadLogThread();
        // These calls only flag the threads to stop; the new ProgramThread waits on their running
        // flags before using the tag.
        stopProgramThread();
        stopCheckTagPresentThread();
        // start new program thread
        mProgramThread = new ProgramThread(_programParams);
        mProgramThread.start();
    }
    
    // ---------------------------------------------------------------------------------------------
    //  isTagStillPresent():
    //     returns if the last tag is still present (NDEF communication)
    //
    protected boolean isTagStillPresent()
    {
        return mTagPresent;
    }

    // ---------------------------------------------------------------------------------------------
    //  handleResponse():
    //      handles response from tag, either triggers GetMeasurementsRequests or programming
    //
    private void handleResponse(Object _response, ProgramParameters _programParams)
    {
        Class responseType = _response.getClass();
        // Message VERSION_READ carries the decoded version response.
        if (responseType == GetVersionResponse.class)
        {
            // notify activity about the version response
            if (mActivityHandler != null)
                mActivityHandler.obtainMessage(Constants.VERSION_READ, _response).sendToTarget();
        }
        if (responseType == GetConfigResponse.class)
        {
            // With program parameters present, a config response starts programming instead of
            // reading out measurements.
            if (_programParams != null)
            {
                // a programming process has to be done: start programming now
                startProgram(_programParams);
            }
            else
            {
                // notify activity about the config response
                if (mActivityHandler != null)
                    mActivityHandler.obtainMessage(Constants.CONFIG_READ, _response).sendToTarget();
                
                GetConfigResponse configResponse = (GetConfigResponse) _response;
                // if config shows measurements can be read out
                if (configResponse.getCount() > 0)
                {
                    // stop an existing readLogThread
                    if (mReadLogThread != null)
                        mReadLogThread.cancel();

                    // The start time and interval are kept so that each later measurement can be
                    // given a timestamp.
                    mLoggingData = new LoggingData(configResponse.getStart(), configResponse.getIntervalInSec());
                    
                    // start new read log thread
                    mReadLogThread = new ReadLogThread(configResponse.getCount());
                    mReadLogThread.start();
                }
                else
                    // start check tag present thread
                    startCheckTagPresent();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  startCheckTagPresent():
    //      starts the check tag present thread
    //
    private void startCheckTagPresent()
    {
        // stop an existing checkTagPresentThread
        if (mCheckTagPresentThread != null)
            mCheckTagPresentThread.cancel();

        // start new check tag present thread
        mCheckTagPresentThread = new CheckTagPresentThread();
        mCheckTagPresentThread.start();
    }


    // ---------------------------------------------------------------------------------------------
    //  notifyTagLost():
    //      notify upper layer about tag lost
    //
    private void notifyTagLost()
    {
        // Cleared before posting, so isTagStillPresent() is already false when the activity
        // handles the message.
        mTagPresent = false;
        // Message TAG_LOST carries no payload and means the tag was lost.
        if (mActivityHandler != null)
            mActivityHandler.obtainMessage(Constants.TAG_LOST).sendToTarget();
    }
    
    
    /**
     * Thread reading NDEF records, handling matching responses
     */
    private class ReadLogThread extends Thread
    {
        /* the number of measurements that shall be read out 
         */
        private int mMeasToRead;
        /* the number of measurements that have already been read out 
         */
        private int mMeasCount = 0;
        /* flag set if thread shall shut down 
         */
        private volatile boolean mDispose = false;        

        
        /**
         * Constructor
         */
        protected ReadLogThread(int _numMeasurements)
        {
            mMeasToRead = _numMeasurements;
        }

        /**
         * cancel:
         *      sets disposing, so thread will shutdown
         */
        public void cancel()
        {
            mDispose = true;
        }

        /**
         * run():
         *      thread run method sending NDEF messages and handling logger responses
         */    
        public void run()
        {
            // ProgramThread waits on this flag, so it must be cleared on every exit path,
            // including both tag-lost returns.
            mReadLogThreadRunning = true;
            while (!mDispose)
            {
                boolean success = false;
                // if logging is not completed yet
                if (mMeasCount < mMeasToRead)
                {
                    // write the get measurements request:
                    NdefMessage tempNdefMessage = GetMeasurementsRequest.getNdefMessage(mMeasCount);
                    boolean isWritten = false;
                    try 
                    {
                        mNdefTag.connect();
                        if(mNdefTag.isConnected())
                        {
                            mNdefTag.writeNdefMessage(tempNdefMessage);
                        }
                        isWritten = true;
                    } 
                    catch (FormatException e) 
                    {
                        if (mDebug)
                            e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        if (mDebug)
                            e.printStackTrace();
                
                        // tag lost: stop measurements,notify about tag lost
                        mDispose = true;
                        notifyTagLost();
                        mReadLogThreadRunning = false;
                        return;
                    }
                    finally
                    {
                        try 
                        {
                            mNdefTag.close();
                        } 
                        catch (IOException e) 
                        {
                            e.printStackTrace();
                        }
                    }
                    
                    if (isWritten)
                    {
                        // give the device some time to process and then read the new NDEF content
                        // try max. 9 times (9 * 100ms) to get data from tag and read in again
                        int tries = 9;
                        while ((!success) && (tries > 0))
                        {
                            try 
                            {
                                // The logger needs time to replace the NDEF content with its
                                // reply. An immediate read would return the request just written.
                                Thread.sleep(100);
                            } 
                            catch (InterruptedException e) 
                            {
                                e.printStackTrace();
                            }
                            tries--;
    
                            try 
                            {
                                mNdefTag.connect();
                                if(mNdefTag.isConnected())
                                {
                                    tempNdefMessage = mNdefTag.getNdefMessage();
                                    if (tempNdefMessage != null)
                                    {
                                        NdefRecord[] records = tempNdefMessage.getRecords();
                                        for (NdefRecord ndefReply : records)
                                        {
                                            // if it has a record from our program
                                            if (ndefReply != null && checkNdefRecordType(ndefReply))
                                            {
                                                // handle it
                                                Object responseObject = ResponseHandler.decodeResponse(ndefReply.getPayload());
                                                // When several logger records are present, the last
                                                // one decides success.
                                                success = handleGetMeasurements(responseObject);
                                            }
                                        }
                                    }
                                }
                            } 
                            catch (FormatException e) 
                            {
                                if (mDebug)
                                    e.printStackTrace();
                                success = false;
                            }
                            catch (IOException e)
                            {
                                if (mDebug)
                                    e.printStackTrace();
                                
                                // tag lost: stop measurement, notify about tag lost
                                mDispose = true;
                                notifyTagLost();
                                mReadLogThreadRunning = false;
                                return;
                            }
                            finally
                            {
                                try 
                                {
                                    mNdefTag.close();
                                } 
                                catch (IOException e) 
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }                
                }                    
                else
                {
                    mDispose = true;
                }
                
                // Progress message MEASUREMENTS_READING: arg1 is the values read so far, arg2 the
                // total. It is also sent on the last pass, when mDispose has just been set.
                if (mActivityHandler != null)
                    mActivityHandler.obtainMessage(Constants.MEASUREMENTS_READING, mMeasCount, mMeasToRead).sendToTarget();
            }
            
            // if logging data is valid: send it to activity
            if (mLoggingData != null)
            {
                if (mActivityHandler != null)
                    mActivityHandler.obtainMessage(Constants.MEASUREMENTS_READ, mLoggingData).sendToTarget();                
            }
            
            // start check tag present thread, unless this thread was stopped or replaced
            if (mReadLogThread == this)
                startCheckTagPresent();
            mReadLogThreadRunning = false;
        }    

        
        /**
         * handleGetMeasurements:
         *      handles get measurements response from standard logger
         */
        private boolean handleGetMeasurements(Object _response)
        {
            boolean success = false;
            if (_response != null)
            {
                // Any other decoded type leaves success false, so the caller keeps retrying until
                // its tries run out.
                if (_response.getClass() == GetMeasurementsResponse.class)
                {
                    GetMeasurementsResponse getMeasurementsResponse = (GetMeasurementsResponse) _response;
                    if (getMeasurementsResponse.isDataReady())
                    {
                        // add measurement data to logging data
                        mLoggingData.addMeasurements(getMeasurementsResponse.getMeasurements(mLoggingData.getStartTime(), mLoggingData.getIntervalInSec()));
                        // The next request starts where this reply ends. For example, offset 0
                        // with 20 values gives mMeasCount 20, so the next request asks from index
                        // 20. The loop stops once mMeasCount reaches mMeasToRead.
                        mMeasCount = getMeasurementsResponse.getOffset() + getMeasurementsResponse.getCount();
                        success = true;
                    }
                }
            }
            return success;
        }    
    };    
    
    
    /**
     * Thread supervising the connectivity of the attached NDEF device
     */
    private class CheckTagPresentThread extends Thread
    {
    	
        // time in ms to wait between connection checks
        private final int totalWait = 200;
        /* flag set if thread shall shut down 
         */
        private volatile boolean mDispose = false;        
        
        /**
         * cancel:
         *      sets disposing, so thread will shutdown
         */
        protected void cancel()
        {
            mDispose = true;
        }
    
        /**
         * run():
         *      thread run method periodically checking whether the tag is still connected
         */    
        public void run()
        {
            mCheckTagPresentThreadRunning = true;
            try
            {
                // The connection is opened once and held for the whole supervision. A failure to
                // connect is treated as tag loss.
                mNdefTag.connect();
            }
            catch (Exception e)
            {
                notifyTagLost();
                mDispose = true;
            }
            
            while(!mDispose)
            {
                try
                {
                    if(mNdefTag.isConnected())
                    {
                        Date waitStart = new Date();
                        // wait 200 msec between connection checks
                        while(((new Date().getTime() - waitStart.getTime()) < totalWait) && !mDispose)
                        {
                            Thread.sleep(10);
                        }
                    }
                    else
                    { 
                        notifyTagLost();
                        mDispose = true;
                    }
                }
                catch (Exception e)
                {
                    notifyTagLost();
                    mDispose = true;
                }                
                
            }
            
            try
            {
                // Closing can fail when the tag is already gone. That case needs no handling,
                // because loss was already reported.
                mNdefTag.close();
            }
            catch (Exception e)
            {
                // nothing to do
            }
            mCheckTagPresentThreadRunning = false;            
        }
    }
    
    /**
     * Thread programming the logger via NDEF messages, handling matching responses
     */
    private class ProgramThread extends Thread
    {
    	  /* saves actual programming parameters 
         */
        private ProgramParameters mProgramParams; 
        /* flag set if thread shall shut down 
         */
        private volatile boolean mDispose = false;        

        /**
         * Constructor
         */
        protected ProgramThread(ProgramParameters _programParams)
        {
            mProgramParams = _programParams;
        }

        /**
         * cancel:
         *      sets disposing, so thread will shutdown
         */
        public void cancel()
        {
            mDispose = true;
        }

        /**
         * run():
         *      thread run method sending NDEF messages and handling logger responses
         */    
        public void run()
        {
            // wait until old read-log thread stopped
            while(mReadLogThreadRunning)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (Exception e)
                {
                	// ignore
                }                
            }

            // wait until check tag present thread stopped
            while(mCheckTagPresentThreadRunning)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (Exception e)
                {
                	// ignore
                }                
            }
            
            // A cancelled earlier ProgramThread may still be inside its loop. Its flag is cleared
            // on every exit path, so this wait ends once that thread returns.
            while(mProgramThreadRunning)
            {
                // wait until old program thread is down :
                try
                {
                    Thread.sleep(10);
                }
                catch (Exception e)
                {
                    // ignore
                }                
            }            
       
            mProgramThreadRunning = true;
            while (!mDispose)
            {
                boolean isStarted = false;
                boolean success = false;
                // write the set config request
                NdefMessage tempNdefMessage = SetConfigRequest.getNdefMessage(mProgramParams.getIntervalSeconds(), mProgramParams.getLimitMin(), mProgramParams.getLimitMax());
                try 
                {
                    mNdefTag.connect();
                    if(mNdefTag.isConnected())
                    {
                        mNdefTag.writeNdefMessage(tempNdefMessage);
                    }
                    isStarted = true;
                } 
                catch (FormatException e) 
                {
                    if (mDebug)
                        e.printStackTrace();
                }
                catch (IOException e)
                {
                    if (mDebug)
                        e.printStackTrace();
                
                    // tag lost: notify about tag lost
                    mDispose = true;
                    notifyTagLost();                    
                    mProgramThreadRunning = false;
                    return;
                }
                finally
                {
                    try 
                    {
                        mNdefTag.close();
                    } 
                    catch (IOException e) 
                    {
                        e.printStackTrace();
                    }
                }
                
                if (isStarted)
                {
                    // give the device some time to process and then read the new NDEF content
                    // try max. 9 times to get data from tag and read in again
                    int tries = 9; // 9 * 100 ms
                    while ((!success) && (tries > 0))
                    {
                        try 
                        {
                            Thread.sleep(100);
                        } 
                        catch (InterruptedException e) 
                        {
                            e.printStackTrace();
                        }
                        tries--;
    
                        try 
                        {
                            mNdefTag.connect();
                            if(mNdefTag.isConnected())
                            {
                                tempNdefMessage = mNdefTag.getNdefMessage();
                                if (tempNdefMessage != null)
                                {
                                    NdefRecord[] records = tempNdefMessage.getRecords();
                                    for (NdefRecord ndefReply : records)
                                    {
                                        // if it has a record from our program
                                        if (ndefReply != null && checkNdefRecordType(ndefReply))
                                        {
                                            // handle it
                                            Object responseObject = ResponseHandler.decodeResponse(ndefReply.getPayload());
                                            success = handleSetConfig(responseObject);
                                        }
                                    }
                                }
                            }
                        } 
                        catch (FormatException e) 
                        {
                            if (mDebug)
                                e.printStackTrace();
                            success = false;
                        }
                        catch (IOException e)
                        {
                            if (mDebug)
                                e.printStackTrace();
                            
                            // tag lost: stop program thread, notify about tag lost
                            mDispose = true;
                            notifyTagLost();                    
                            mProgramThreadRunning = false;
                            return;
                        }
                        finally
                        {
                            try 
                            {
                                mNdefTag.close();
                            } 
                            catch (IOException e) 
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }                    
    
                // The loop repeats the whole write-and-read cycle until a SetConfigResponse
                // arrives, the tag is lost, or cancel() is called.
                if (isStarted && success)
                {
                    // notify activity about success:
                    if (mActivityHandler != null)
                        mActivityHandler.obtainMessage(Constants.PROGRAMMED).sendToTarget();

                    // now that we programmed the device with success:
                    // stop sending new commands
                    mDispose = true;
                    // try to get config from the device to see what was actually set
                    try 
                    {
                        // Writes a config request so that the logger's next NDEF content reflects
                        // the settings actually applied. This thread does not read that reply
                        // back.
                        tempNdefMessage = GetConfigRequest.getNdefMessage();
                        try 
                        {
                            mNdefTag.connect();
                            if(mNdefTag.isConnected())
                            {
                                mNdefTag.writeNdefMessage(tempNdefMessage);
                            }
                        } 
                        catch (FormatException e) 
                        {
                            if (mDebug)
                                e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            if (mDebug)
                                e.printStackTrace();

                            // tag lost: notify about tag lost
                            notifyTagLost();                    
                            // The flag must be cleared here too, or a later ProgramThread would
                            // wait on it forever.
                            mProgramThreadRunning = false;
                            return;
                        }
                        finally
                        {
                            try 
                            {
                                mNdefTag.close();
                            } 
                            catch (IOException e) 
                            {
                                e.printStackTrace();
                            }
                        }
                    } 
                    catch (Exception e)
                    {
                        // nothing to do...                    
                    }
                }                
            }
            
            // start check tag present thread
            startCheckTagPresent();
            mProgramThreadRunning = false;
        }    

        /**
         * handleSetConfig:
         *      handles set config response from standard logger
         */
        private boolean handleSetConfig(Object _response)
        {
            boolean success = false;
            if (_response != null)
            {
                // Only the response type is checked, not its contents.
                if (_response.getClass() == SetConfigResponse.class)
                {
                    success = true;
                }
            }
            return success;
        }    
    };
        
    /**
     * bytesToStr:
     *    small helper to convert an array of bytes to a string
     */
    private static String bytesToStr(byte[] bytes)
    {
        String sTemp;
        sTemp = Integer.toString((bytes[0] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
        for (int i = 1; i < bytes.length; i++)
        {
            sTemp += " ";
            sTemp += Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
        }
        return sTemp;
    }
}
