// Stand-in for Play Games Services v2's snapshot package: a save's name and contents, and its metadata change.
package com.google.android.gms.games.snapshot

class Snapshot(val fileName: String, val snapshotContents: SnapshotContents)

class SnapshotContents(private var bytes: ByteArray) {
    fun writeBytes(content: ByteArray): Boolean {
        bytes = content.copyOf()
        return true
    }

    fun readFully(): ByteArray = bytes.copyOf()
}

class SnapshotMetadataChange(val description: String?) {
    class Builder {
        private var description: String? = null

        fun setDescription(description: String) = apply { this.description = description }

        fun build() = SnapshotMetadataChange(description)
    }
}
