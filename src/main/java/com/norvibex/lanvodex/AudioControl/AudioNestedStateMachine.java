/*
 * Maps event codes to transitions for a nested audio state machine. run looks up the transition
 * registered for the event's ev code. If none is registered, it returns a new transition to
 * ChatEvents.NESTED_STATE with no event or action. Otherwise it runs the exit action, stores the
 * returned event as exitEvent, and returns the registered object itself, so its exitEvent changes
 * on each run.
 */
package com.norvibex.lanvodex.AudioControl;

import android.util.SparseArray;

import com.norvibex.lanvodex.ConversationDetailList.ChatEvents;
import com.norvibex.lanvodex.Utils.RVLog;

public class AudioNestedStateMachine {
	
	public interface StateAction {
		public ChatEvents.ChatEvent  action(ChatEvents.ChatEvent event, ChatEvents.ChatEvent exitTransitionEvent);
	}

	public static class StateTransition {
		public int  exitState;
		public ChatEvents.ChatEvent  exitEvent;
		StateAction exitFunction;

		public StateTransition() {
		}

		public StateTransition(int exitState, ChatEvents.ChatEvent exitEvent, StateAction exitFunction) {
			this.exitState = exitState;
			this.exitEvent = exitEvent;
			this.exitFunction = exitFunction;
		}

		public void setExitState(int state) {
			this.exitState = state;
		}

		public void setExitEvent(ChatEvents.ChatEvent event) {
			this.exitEvent = event;
		}

		public void setExitFunction(StateAction function) {
			this.exitFunction = function;
		}
	}
	
	private RVLog logger = new RVLog("AudioStateMachine");
	
    private SparseArray<StateTransition> transitionTable;
    
    public AudioNestedStateMachine() {
    	transitionTable = new SparseArray<StateTransition>();
    }
	
    /**
     * A second transition for the same event code replaces the first.
     */
    public void addNewTransition(int currentEvent, StateTransition transition) {
    	transitionTable.put(currentEvent, transition);
    }
    
    public StateTransition run(ChatEvents.ChatEvent currentEvent) {
    	StateTransition transition = transitionTable.get(currentEvent.ev);
        if(transition == null) {
        	for (int i = 0; i < transitionTable.size(); i++) {
        		transitionTable.keyAt(i);
        	}
            return new StateTransition(ChatEvents.NESTED_STATE, null, null);// no transition for this event
        }
        if (transition.exitFunction  != null) {
            ChatEvents.ChatEvent retEvent = transition.exitFunction.action(currentEvent, transition.exitEvent);  
            transition.exitEvent = retEvent;
        }
        return transition;
    }
}
