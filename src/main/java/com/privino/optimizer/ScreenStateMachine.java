/*
 * Keeps a three-level history of the shown screen (current, previous and the one before) and
 * checks each move against a fixed set of allowed transitions. setState shifts the history and
 * then runs validateTransition. validateTransition calls Optimizer.assertFail for any move outside
 * that set. For some moves it also resets the shared InternalData and queues menu refreshes on the
 * UI thread. Every query method writes the history to the debug log before answering, and
 * revertState steps back without validation or refresh.
 */
package com.privino.optimizer;

import app.contacts.CommonMethods;
import app.contacts.InternalData;
import app.logging.DebugLog;

// Tracks screen transitions and refreshes data when a transition requires it
public class ScreenStateMachine {

    public enum Screen {WelcomeScreen, IntroScreenLoadingAccounts, IntroScreenLoadedAccounts,
        IntroScreenLoadingContacts, IntroScreenDuplicatesNotProcessed, IntroScreenDuplicatesNotFound,
        IntroScreenDuplicatesProcessed, IntroScreenDuplicatesProcessedViewed, AccountsScreen,
        DuplicatesScreen, DeduplicatesScreen, EditScreen, OptimizationScreen,
        ToolboxScreen, ToolboxStepScreenAccMerging, ToolboxStepScreenMassMoveCopy, ToolboxStepScreenOther};

    /**
     * optimizer holds optimizationReady and runs UI work, screenUi rebuilds the menu and
     * duplicates button, and task is the contact data reset on transitions.
     */
    private Optimizer optimizer;
    private MenuDesigner screenUi;
    private InternalData task;
    /**
     * Starts at WelcomeScreen with no previous state, so the first setState must move to
     * IntroScreenLoadingAccounts or assertFail is called.
     */
    private Screen currentState = Screen.WelcomeScreen;
    private Screen previousState;
    private Screen stateBeforePrevious;

    public ScreenStateMachine(Optimizer optimizer, MenuDesigner screenUi,
            InternalData task) {
        super();
        this.optimizer = optimizer;
        this.screenUi = screenUi;
        this.task = task;
    }

    /**
     * Builds current;previous;beforePrevious;|state and omits null entries, for example
     * EditScreen;ToolboxScreen;|OptimizationScreen when beforePrevious and state are null and set.
     * The string is sent only when DebugLog.enabled, tagged with the caller's code.
     */
    private void logTransition(String customMessageCode, Screen state) {
        StringBuilder sb = new StringBuilder();
        if (currentState != null) {
            sb.append(currentState.toString() + ";");
        }
        if (previousState != null) {
            sb.append(previousState.toString() + ";");
        }
        if (stateBeforePrevious != null) {
            sb.append(stateBeforePrevious.toString() + ";");
        }
        if (state != null) {
            sb.append("|" + state.toString());
        }
        if (DebugLog.enabled) DebugLog.logMessage("StateMachine", customMessageCode, sb.toString());
    }

    /**
     * Runs after the history shift, so previousState is where the user came from and currentState
     * is where they arrive. A null previousState matches no branch and passes unchecked. Data work
     * runs on the calling thread before setState returns. Menu work goes through runOnUiThread,
     * which runs at once on the UI thread and is queued otherwise, so it runs after the data is
     * rebuilt.
     */
    private void validateTransition() {
        if (previousState == Screen.WelcomeScreen) {
            if (currentState != Screen.IntroScreenLoadingAccounts) {
                Optimizer.assertFail("Welcome -> XXX");
            }
        } else if (previousState == Screen.IntroScreenLoadingAccounts) {
            if (currentState != Screen.IntroScreenLoadedAccounts) {
                Optimizer.assertFail("IntroLoadingAccounts -> XXX");
            }
        } else if (previousState == Screen.IntroScreenLoadedAccounts) {
            if (!(currentState == Screen.IntroScreenLoadingContacts
                    || currentState == Screen.AccountsScreen
                    || currentState == Screen.ToolboxScreen)) {
                Optimizer.assertFail("IntroLoadedAccounts -> XXX");
            }
        } else if (previousState == Screen.IntroScreenLoadingContacts) {
            // Contacts finished loading: counters reset and optimizationReady stays false until
            // duplicate processing ends, while the UI reloads accounts and rebuilds the menu.
            if (currentState == Screen.IntroScreenDuplicatesNotProcessed) {
                task.resetCounters();
                optimizer.optimizationReady = false;
                optimizer.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            optimizer.reloadAccounts();
                            screenUi.layoutMenu();
                            screenUi.refreshDuplicatesButton();
                        }
                });
            } else {
                Optimizer.assertFail("IntroLoadingContacts -> XXX");
            }
        } else if (previousState == Screen.IntroScreenDuplicatesNotProcessed) {
            // Duplicate processing ended with or without results, so optimization becomes
            // available and the menu is rebuilt.
            if (currentState == Screen.IntroScreenDuplicatesNotFound
                    || currentState == Screen.IntroScreenDuplicatesProcessed) {
                optimizer.optimizationReady = true;
                optimizer.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            screenUi.layoutMenu();
                            screenUi.refreshDuplicatesButton();
                        }
                });
            } else if (currentState == Screen.ToolboxScreen
                    || currentState == Screen.AccountsScreen
                    || currentState == Screen.EditScreen
                    || currentState == Screen.OptimizationScreen) {
                // do nothing
            } else {
                Optimizer.assertFail("IntroDuplicatesNotProcessed -> XXX");
            }
        } else if (previousState == Screen.IntroScreenDuplicatesNotFound) {
            if (currentState == Screen.EditScreen
                    || currentState == Screen.OptimizationScreen) {
                // Entering editing or optimization from the intro clears pending marks and rebuilds
                // contacts, cache and counters, so those screens start from refreshed data.
                task.clearPending();
                CommonMethods.refreshContacts(task);
                task.clearCache(true);
                task.resetCounters();
            } else if (currentState == Screen.ToolboxScreen
                    || currentState == Screen.AccountsScreen) {
                // do nothing
            } else {
                Optimizer.assertFail("IntroDuplicatesNotFound -> XXX");
            }
        } else if (previousState == Screen.IntroScreenDuplicatesProcessed
                || previousState == Screen.IntroScreenDuplicatesProcessedViewed) {
            // Same reset as after the not-found state; these two states are also the only ones
            // from which the duplicates and deduplicates screens may be entered.
            if (currentState == Screen.EditScreen
                    || currentState == Screen.OptimizationScreen) {
                task.clearPending();
                CommonMethods.refreshContacts(task);
                task.clearCache(true);
                task.resetCounters();
            } else if (!(currentState == Screen.ToolboxScreen
                    || currentState == Screen.AccountsScreen
                    || currentState == Screen.DuplicatesScreen
                    || currentState == Screen.DeduplicatesScreen)) {
                Optimizer.assertFail("IntroDuplicatesProcessed / Viewed -> XXX");
            }
        } else if (previousState == Screen.ToolboxScreen) {
            // Opening any toolbox step starts from rebuilt contacts, cache and counters; leaving
            // the toolbox is allowed only back to the loaded-accounts or duplicate intro states.
            if (currentState == Screen.ToolboxStepScreenAccMerging
                    || currentState == Screen.ToolboxStepScreenMassMoveCopy
                    || currentState == Screen.ToolboxStepScreenOther) {
                task.clearPending();
                CommonMethods.refreshContacts(task);
                task.clearCache(true);
                task.resetCounters();
            } else if (!(currentState == Screen.IntroScreenLoadedAccounts
                    || currentState == Screen.IntroScreenDuplicatesNotProcessed
                    || currentState == Screen.IntroScreenDuplicatesNotFound
                    || currentState == Screen.IntroScreenDuplicatesProcessed
                    || currentState == Screen.IntroScreenDuplicatesProcessedViewed)) {
                Optimizer.assertFail("IntroDuplicatesProcessed -> XXX");
            }
        } else if (previousState == Screen.AccountsScreen) {
            // The accounts screen may only lead back to an intro state and triggers no reload.
            if (!(currentState == Screen.IntroScreenLoadedAccounts
                    || currentState == Screen.IntroScreenLoadingContacts
                    || currentState == Screen.IntroScreenDuplicatesNotFound
                    || currentState == Screen.IntroScreenDuplicatesNotProcessed
                    || currentState == Screen.IntroScreenDuplicatesProcessed
                    || currentState == Screen.IntroScreenDuplicatesProcessedViewed)) {
                Optimizer.assertFail("AccountScreen -> XXX");
            }
        } else if (previousState == Screen.DuplicatesScreen) {

            // Leaving the duplicates list only moves to the viewed state, refreshing the button
            // without reloading data.
            if (currentState == Screen.IntroScreenDuplicatesProcessedViewed) {
                optimizer.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            screenUi.refreshDuplicatesButton();
                        }
                });
            } else {
                Optimizer.assertFail("DuplicatesScreen -> XXX");
            }
        } else if (previousState == Screen.DeduplicatesScreen) {

            // Leaving deduplication, like editing, optimization and the mass move or other toolbox
            // steps, allows only the not-processed intro state and restarts it from refreshed
            // contacts, cache, counters, accounts and menu.
            if (currentState == Screen.IntroScreenDuplicatesNotProcessed) {
                CommonMethods.refreshContacts(task);
                task.clearCache(true);
                task.resetCounters();
                optimizer.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            optimizer.reloadAccounts();
                            screenUi.layoutMenu();
                            screenUi.refreshDuplicatesButton();
                        }
                });
            } else {
                Optimizer.assertFail("DeduplicatesScreen -> XXX");
            }
        } else if (previousState == Screen.EditScreen) {

            if (currentState == Screen.IntroScreenDuplicatesNotProcessed) {
                CommonMethods.refreshContacts(task);
                task.clearCache(true);
                task.resetCounters();
                optimizer.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            optimizer.reloadAccounts();
                            screenUi.layoutMenu();
                            screenUi.refreshDuplicatesButton();
                        }
                });
            } else {
                Optimizer.assertFail("EditScreen -> XXX");
            }
        } else if (previousState == Screen.OptimizationScreen) {

            if (currentState == Screen.IntroScreenDuplicatesNotProcessed) {
                CommonMethods.refreshContacts(task);
                task.clearCache(true);
                task.resetCounters();
                optimizer.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            optimizer.reloadAccounts();
                            screenUi.layoutMenu();
                            screenUi.refreshDuplicatesButton();
                        }
                });
            } else if (currentState == Screen.IntroScreenLoadingContacts) {
                // Going back to contact loading clears cache and counters but skips
                // refreshContacts and all UI refresh.
                task.clearCache(true);
                task.resetCounters();
            } else {
                Optimizer.assertFail("OptimizationScreen -> XXX");
            }
        } else if (previousState == Screen.ToolboxStepScreenMassMoveCopy
                || previousState == Screen.ToolboxStepScreenOther) {

            if (currentState == Screen.IntroScreenDuplicatesNotProcessed) {
                CommonMethods.refreshContacts(task);
                task.clearCache(true);
                task.resetCounters();
                optimizer.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            optimizer.reloadAccounts();
                            screenUi.layoutMenu();
                            screenUi.refreshDuplicatesButton();
                        }
                });
            } else {
                Optimizer.assertFail("ToolboxMassMove / Other -> XXX");
            }
        } else if (previousState == Screen.ToolboxStepScreenAccMerging) {

            // After account merging, the not-processed intro or either account loading state may
            // follow; cache and counters are cleared, contacts are not refreshed, and only the
            // button is redrawn.
            if (currentState != Screen.IntroScreenDuplicatesNotProcessed
                    && currentState != Screen.IntroScreenLoadingAccounts
                    && currentState != Screen.IntroScreenLoadedAccounts) {
                Optimizer.assertFail("ToolboxAccMerging -> XXX");
            } else {
                task.clearCache(true);
                task.resetCounters();
                optimizer.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            screenUi.refreshDuplicatesButton();
                        }
                });
            }
        }
    }

    /**
     * Each getter logs the history with its own code before returning the field, so a read leaves
     * a trace even when the state is unchanged.
     */
    public Screen getStateBeforePrevious() {
        logTransition("gbls_10", null);
        return stateBeforePrevious;
    }

    public Screen getPreviousState() {
        logTransition("sls_10", null);
        return previousState;
    }

    public Screen getCurrentState() {
        logTransition("gs_10", null);
        return currentState;
    }

    /**
     * True for IntroScreenLoadedAccounts and the four duplicate intro states; false for both
     * loading states and every other screen.
     */
    public boolean isDuplicatesState() {
        logTransition("imm_10", null);
        return (currentState == Screen.IntroScreenDuplicatesNotFound
                || currentState == Screen.IntroScreenDuplicatesNotProcessed
                || currentState == Screen.IntroScreenDuplicatesProcessed
                || currentState == Screen.IntroScreenDuplicatesProcessedViewed
                || currentState == Screen.IntroScreenLoadedAccounts);
    }

    public boolean isState(Screen state) {
        logTransition("is_10", state);
        return state == currentState;
    }

    public boolean isToolboxStepState() {
        logTransition("it_10", null);
        return (currentState == Screen.ToolboxStepScreenAccMerging
                || currentState == Screen.ToolboxStepScreenMassMoveCopy
                || currentState == Screen.ToolboxStepScreenOther);
    }

    public boolean isOptimizationScreen() {
        logTransition("iw_10", null);
        return currentState == Screen.OptimizationScreen;
    }

    /**
     * Swaps current and previous without validateTransition, so no refresh or assertFail happens.
     * stateBeforePrevious takes the old previous, which is now also current: EditScreen /
     * IntroScreenDuplicatesNotProcessed / X becomes IntroScreenDuplicatesNotProcessed / EditScreen
     * / IntroScreenDuplicatesNotProcessed.
     */
    public void revertState() {
        logTransition("rls_10", null);
        Screen s = currentState;
        currentState = previousState;
        stateBeforePrevious = previousState;
        previousState = s;
    }

    public void setState(Screen state) {
        // Logs before shifting, so the entry shows the old history plus the target;
        // validateTransition has to run after the shift because it reads the new previous and
        // current.
        logTransition("ss_10", state);
        stateBeforePrevious = previousState;
        previousState = currentState;
        currentState = state;
        validateTransition();
    }

}
