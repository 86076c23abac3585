/*
 * Runs named steps whose outcome is tracked through shared flags. A subclass supplies
 * implementation(), and execute() runs it only once every prerequisite, at any depth, has
 * succeeded. A result of SUCCESS or FAILURE settles the outcome at once. IN_PROGRESS leaves the
 * step running until executeCallback() or executeCallback2() reports the result. getStatus() and
 * executeAndGetStatus() turn the flags into localized text, and every instance is also kept in the
 * static allOperations list.
 */
package com.garleno.djisharedlibrary.dji;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

import java.util.ArrayList;

abstract class Operation
{
    /**
     * IN_PROGRESS records neither success nor failure, so inProgress stays true until a callback
     * settles the outcome.
     */
    enum ReturnValue {SUCCESS, FAILURE, IN_PROGRESS};

    /**
     * The constructor appends every instance, and nothing shown ever removes one.
     */
    static ArrayList<Operation> allOperations = new ArrayList<Operation>(); //Master list of all operations

    private String name = "";
    private String inProgressStatus = ""; //Optional diagnostic information, may not exist
    private String successMessage = ""; //Optional diagnostic information, may not exist
    /**
     * reset() restores this default text after an exception has replaced it.
     */
    private String failureDescription = StaticApp.getStr(R.string.unknown_failure_description);
    private boolean inProgress = false;
    private boolean successful = false;
    /**
     * execute() does not clear this flag when it starts, so a retry after a failure reports
     * "failed, retrying" until the new outcome is known.
     */
    private boolean failed = false;
    private long failureTimeMillis = 0;
    private long successTimeMillis = 0;
    /**
     * checkForUnsatisfiedPrerequisite() walks these recursively, but executeAndGetStatus() checks
     * only this direct list.
     */
    private ArrayList<Operation> prerequisites = new ArrayList<Operation>();

    Operation(String setName)
    {
        name = setName;

        allOperations.add(this);
    }

    void setFailureDescription(String newFailureDescription)
    {
        failureDescription = newFailureDescription;
    }

    void setInProgressStatusDescription(String newStatusDescription)
    {
        inProgressStatus = newStatusDescription;
    }

    void setSuccessStatusDescription(String newStatusDescription)
    {
        successMessage = newStatusDescription;
    }

    void addPrerequisite(Operation prerequisiteOperation)
    {
        prerequisites.add(prerequisiteOperation);
    }

    /**
     * Any return value other than SUCCESS or FAILURE, null included, leaves inProgress true, just
     * as IN_PROGRESS does.
     */
    abstract ReturnValue implementation(); //implementation of operation

    /**
     * The default reports success, so executeCallback() on a subclass that does not override this
     * marks the step successful.
     */
    ReturnValue callbackImplementation()
    {
        return ReturnValue.SUCCESS;
    }

    ReturnValue callback2Implementation()
    {
        return ReturnValue.SUCCESS;
    }

    //run this operation again, even if successful or in progress now (not thread-safe, use with caution)
    void forceExecute()
    {
        // Clearing inProgress first is required, because execute() does nothing while the step is
        // marked in progress; prerequisites are still enforced.
        reset();
        execute();
    }

    boolean successful()
    {
        return successful;
    }

    long getSuccessTimeMillis()
    {
        return successTimeMillis;
    }

    boolean failed()
    {
        return failed;
    }

    long getFailureTimeMillis()
    {
        return failureTimeMillis;
    }

    boolean inProgress()
    {
        return inProgress;
    }

    //Does nothing unless checkForUnsatisfiedPrerequisite() returns null and the operation is not in progress
    synchronized void execute()
    {
        // Checking the flag here stops a running step from being started twice, and checking
        // prerequisites stops it from running before they have succeeded.
        if (checkForUnsatisfiedPrerequisite() == null && !inProgress)
        {
            try
            {
                inProgress = true;
                // failed is left as it was, so getStatus() can show a retry of a failed step.
                successful = false;
                inProgressStatus = "";
                successMessage = "";

                // This runs while holding this object's lock, so a callback from another thread
                // waits until implementation() returns.
                ReturnValue ret = implementation();
                if (ret == ReturnValue.SUCCESS)
                {
                    successTimeMillis = System.currentTimeMillis();
                    successful = true;
                    failed = false;
                    inProgress = false;
                }
                else if (ret == ReturnValue.FAILURE)
                {
                    failureTimeMillis = System.currentTimeMillis();
                    successful = false;
                    failed = true;
                    inProgress = false;
                }
            }
            catch (Exception e) //only catches exceptions thrown on this thread
            {
                // The exception's message replaces any failure description that implementation()
                // set before it threw.
                failureDescription = StaticApp.getStr(R.string.format_unhandled_exception_description, e.getLocalizedMessage());
                failureTimeMillis = System.currentTimeMillis();
                inProgress = false;
                successful = false;
                failed = true;
            }
        }
    }

    synchronized void executeCallback()
    {
        try
        {
            // No inProgress check is made, so a callback records an outcome even if execute()
            // never ran.
            ReturnValue ret = callbackImplementation();
            if (ret == ReturnValue.SUCCESS)
            {
                successTimeMillis = System.currentTimeMillis();
                successful = true;
                failed = false;
                inProgress = false;
            }
            else if (ret == ReturnValue.FAILURE)
            {
                failureTimeMillis = System.currentTimeMillis();
                successful = false;
                failed = true;
                inProgress = false;
            }
        }
        catch (Exception e) //only catches exceptions thrown on this thread
        {
            failureDescription = StaticApp.getStr(R.string.format_unhandled_exception_description, e.getLocalizedMessage());
            failureTimeMillis = System.currentTimeMillis();
            inProgress = false;
            successful = false;
            failed = true;
        }
    }

    synchronized void executeCallback2()
    {
        try
        {
            // This uses the same state transitions as executeCallback(), giving subclasses a
            // second completion path.
            ReturnValue ret = callback2Implementation();
            if (ret == ReturnValue.SUCCESS)
            {
                successTimeMillis = System.currentTimeMillis();
                successful = true;
                failed = false;
                inProgress = false;
            }
            else if (ret == ReturnValue.FAILURE)
            {
                failureTimeMillis = System.currentTimeMillis();
                successful = false;
                failed = true;
                inProgress = false;
            }
        }
        catch (Exception e) //only catches exceptions thrown on this thread
        {
            failureDescription = StaticApp.getStr(R.string.format_unhandled_exception_description, e.getLocalizedMessage());
            failureTimeMillis = System.currentTimeMillis();
            inProgress = false;
            successful = false;
            failed = true;
        }
    }

    /**
     * The search is depth-first and returns the deepest unsatisfied step. For example, if A needs
     * B, B needs C and C has not succeeded, A's check returns C rather than B. The result is null
     * when there are no prerequisites or all of them have succeeded.
     */
    Operation checkForUnsatisfiedPrerequisite()
    {
        for (int i = 0; i < prerequisites.size(); i++)
        {
            Operation recursivePrerequisite = prerequisites.get(i).checkForUnsatisfiedPrerequisite();
            if (recursivePrerequisite != null) //a deeper prerequisite was unsatisfied, that is the most informative
            {
                return recursivePrerequisite;
            }
            if (!prerequisites.get(i).successful()) //this prerequisite is unsatisfied
            {
                return prerequisites.get(i);
            }
        }
        return null;
    }

    /**
     * Timestamps and the progress and success messages are kept, and execute() clears the messages
     * when it runs next.
     */
    private synchronized void reset()
    {
        inProgress = false;
        successful = false;
        failed = false;
        failureDescription = StaticApp.getStr(R.string.unknown_failure_description);
    }

    String getStatus()
    {
        String returnedString = "";
        // failed is checked before successful and inProgress, so a failed step that is running
        // again shows the failure together with the retry state.
        if (failed)
        {
            if (inProgress)
            {
                if (inProgressStatus.isEmpty())
                {
                    returnedString = StaticApp.getStr(R.string.format_failed_status_retrying, failureDescription);
                }
                else
                {
                    returnedString = StaticApp.getStr(R.string.format_failed_status_retrying_status, failureDescription, inProgressStatus);
                }
            }
            else
            {
                returnedString = StaticApp.getStr(R.string.format_failed_status, failureDescription);
            }
        }
        else if (successful) //this will only show the message even if there is a just a bit of information.  If there is no information, show "Success"
        {
            // When there is no success message, the plain success text is shown instead.
            if (successMessage.isEmpty())
            {
                returnedString = StaticApp.getStr(R.string.success);
            }
            else
            {
                returnedString = StaticApp.getStr(R.string.format_successful_status_with_description, successMessage);
            }
        }
        else if (inProgress) //this will only show the aditional information if there is any. Otherwise show "In progress" without information
        {
            if (inProgressStatus.isEmpty())
            {
                returnedString = StaticApp.getStr(R.string.in_progress);
            }
            else
            {
                returnedString = StaticApp.getStr(R.string.format_in_progress_status_with_description, inProgressStatus);
            }
        }
        else
        {
            // No flag is set, which means the step has never run or was reset by forceExecute()
            // and did not then start.
            returnedString = StaticApp.getStr(R.string.not_yet_executed);
        }
        return returnedString;
    }

    String getNameAndStatus()
    {
        return StaticApp.getStr(R.string.format_operation_name_and_status, name, getStatus());
    }

    //Runs this operation unless a direct prerequisite is unsuccessful or it is already in progress, and returns a status description
    String executeAndGetStatus()
    {
        //Check prerequisites
        for (int i = 0; i < prerequisites.size(); i++)
        {
            // Only direct prerequisites produce this message; the failing step's name and its
            // status are included.
            if (!prerequisites.get(i).successful())
            {
                return StaticApp.getStr(R.string.format_unsuccessful_prerequisite, prerequisites.get(i).name, prerequisites.get(i).getStatus());
            }
        }

        String st = "";
        if (inProgress)
        {
            if (inProgressStatus.isEmpty())
            {
                st = StaticApp.getStr(R.string.already_in_progress);
            }
            else
            {
                st = StaticApp.getStr(R.string.format_already_in_progress_with_description, inProgressStatus);
            }
        }
        else
        {
            // execute() may still do nothing if a deeper prerequisite is unsatisfied, and then
            // getStatus() reports the unchanged earlier state.
            execute();
            st = getStatus();
        }

        return st;
    }
}
