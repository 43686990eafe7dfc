package com.velnenor.home.stage;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

/**
 * Helper class to perform movements of items on the stage.
 */
public enum StageItemMover {

    /**
     * DOWN and LEFT share decrementPosition. The stage keeps a single position index per page, so
     * both directions move to the previous slot.
     */
    DOWN {
        /**
         * Moves the item down on the grid. <br>
         * Moves the item down (to lower position on stage) once on the stage
         * model, if the new place is free.
         *
         * @param location The location of the item to move down.
         * @param model The model holding the items.
         * @return True if the item was moved, else false.
         */
        @Override
        public boolean performMove(ItemLocation location, StageModel model) {
            return decrementPosition(location, model);
        }
    },

    /**
     * UP and RIGHT share incrementPosition and both move to the next position index.
     */
    UP {
        /**
         * Moves the item up on the grid. <br>
         * Moves the item up (to higher position on stage) once on the stage
         * model, if the new place is free.
         *
         * @param location The location of the item to move up.
         * @param model The model holding the items.
         * @return True if the item was moved, else false.
         */
        @Override
        public boolean performMove(ItemLocation location, StageModel model) {
            return incrementPosition(location, model);
        }
    },

    RIGHT {
        /**
         * Moves the item to the right on the grid. <br>
         * Moves the item to the right (to higher position on stage) once on
         * the stage model, if the new place is free.
         *
         * @param location The location of the item to move right.
         * @param model The model holding the items.
         * @return True if the item was moved, else false.
         */
        @Override
        public boolean performMove(ItemLocation location, StageModel model) {
            return incrementPosition(location, model);
        }
    },

    LEFT {
        /**
         * Moves the item to the left on the grid. <br>
         * Moves the item to the left (to lower position on stage) once on the
         * stage model, if the new place is free.
         *
         * @param location The location of the item to move left.
         * @param model The model holding the items.
         * @return True if the item was moved, else false.
         */
        @Override
        public boolean performMove(ItemLocation location, StageModel model) {
            return decrementPosition(location, model);
        }
    };

    /**
     * Moves location in place one slot lower on the same page. The free check runs on a copy, so
     * location changes only when the move succeeds. Returns true only in that case.
     */
    private static boolean decrementPosition(ItemLocation location, StageModel model) {
        ItemLocation tempLocation = ItemLocation.copy(location);
        tempLocation.position--;

        // Position 0 is the floor. The bound is checked first, so no lookup is made for position
        // -1.
        if (location.position > 0 && isLocationFree(tempLocation, model)) {
            location.position--;
        }
        return tempLocation.position == location.position;
    }

    private static boolean incrementPosition(ItemLocation location, StageModel model) {
        ItemLocation tempLocation = ItemLocation.copy(location);
        tempLocation.position++;

        // The highest reachable position equals getMaximumMovementRange(). With a range of 4,
        // position 3 moves to 4, and 4 stays put.
        if (location.position < model.getMaximumMovementRange()
                && isLocationFree(tempLocation, model)) {
            location.position++;
        }
        return tempLocation.position == location.position;
    }

    private static boolean isLocationFree(ItemLocation location, StageModel model) {
        return model.getItemAtLocation(location) == null;
    }

    /**
     * Moves the item once on the grid. <br>
     * Moves the item once on the stage model, if the new place is free.
     *
     * @param item The item to move.
     * @param model The model holding the items.
     * @return True if the item was moved, else false.
     */
    public boolean move(Item item, StageModel model) {
        // Mutates the item's own location object. Nothing is notified or persisted here.
        return performMove(item.getLocation(), model);
    }

    protected abstract boolean performMove(ItemLocation location, StageModel model);
}
