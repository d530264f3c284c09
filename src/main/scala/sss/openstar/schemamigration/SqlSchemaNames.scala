/*
 * String constants for the node's table and column names, so that SQL code refers to them by name
 * instead of repeating literals.
 */
package sss.openstar.schemamigration

/** Table and column names of the node's own tables (resources schema/messages.sql). */
object SqlSchemaNames {

  /**
   * Each value is an exact table name; renaming one changes which table the queries hit.
   */
  object TableNames {
    val contactTableName = "contact"
    val contactCategoriesTableName = "contact_category"
    val subscriptionsTableName = "subscription"
    val attachmentsTableName = "attachment"
    val clientWalletTableName = "client_wallet"
    val inboxTableName = "message_inbox"
    val utxoMonitorTableName = "utxo_monitor"
    val downloadCacheTableName = "message_download_cache"
  }

  /**
   * Column names are shared across tables, so one constant can serve several tables.
   */
  object ColumnNames {
    val idCol = "id"
    val contactCol = "contact"
    val avatarCol = "avatar"
    val localContactLnkCol = "local_contact_id"
    val remoteContactLnkCol = "remote_contact_id"
    val localCategoryCol = "local_category"
    val remoteCategoryCol = "remote_category"
    val whoCol = "who"
    val endpointCol = "endpoint"
    /**
     * The Scala name differs from the column here: keyCol is push_key, and ivKeyCol is iv.
     */
    val keyCol = "push_key"
    val authCol = "auth"
    val guidCol = "guid"
    val nameCol = "name"
    val ownerCol = "owner"
    val mimeCol = "mime"
    val lenCol = "len"
    val ivKeyCol = "iv"
    val locationUrlCol = "location_url"
    val amountCol = "amount"
    val clientCol = "client"
    val msgCol = "msg"
    val savedAtCol = "saved_at"
    val junkCol = "junk"
    val txIndexCol = "tx_index"
    val atHeightCol = "at_height"
    val noticedCol = "noticed"
  }
}
