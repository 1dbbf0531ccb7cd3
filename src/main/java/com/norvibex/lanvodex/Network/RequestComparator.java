package com.norvibex.lanvodex.Network;

import java.util.Comparator;

// this comparator uses priority to determine the order in which requests gets scheduled to be executed.
// A higher priority value means the request is executed first.
class RequestComparator implements Comparator<SessionManagerRequest>
    {

        /**
         * Higher priority sorts first, e.g. 5 before 2. Equal priorities return 0, so the queue
         * decides their relative order.
         */
        @Override
        public int compare(SessionManagerRequest o1, SessionManagerRequest o2) {

            if( o1 == o2 )
                return 0;

            int op1 = o1.getPriority();
            int op2 = o2.getPriority();

            if( op1 == op2 )
                return 0;

            if( op1 > op2 )
                return -1;   // move up in the heap

            return 1;
        }
    }
