/*
 * Looks up a group's name in chat_groups by its group id.
 */
package common.app.core.data.dao;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface GroupDao {
    @Query("SELECT name FROM chat_groups WHERE group_id = :groupId")
    String getGroupName(String groupId);
}
