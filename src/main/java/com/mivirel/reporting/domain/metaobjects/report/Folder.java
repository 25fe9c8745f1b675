/*
 * JPA entity in orb_folder, with discriminator "12", that places itself in a tree of meta objects
 * through the inherited parent link. getUniqueId builds a path of ids by extending the parent's
 * list with this folder's own entry.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@Entity
@Table(name = "orb_folder")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue("12")
public class Folder extends MetaObject {

    private static final long serialVersionUID = 1L;

    private static final String CLASS_ID = "Folder";

    public Folder() {
        super();
        this.setName(new LocalizedString());
        this.setDescription(new LocalizedString());
    }

    /**
     * Any IMetaObject is accepted as parent, but getParentFolder casts the parent to Folder and
     * throws ClassCastException for other kinds.
     */
    public Folder(IMetaObject parentFolder) {
        super();
        this.setName(new LocalizedString());
        this.setDescription(new LocalizedString());
        this.setParent(parentFolder);
    }

    public void setParentFolder(Folder folder) {
        this.setParent(folder);
    }

    public Folder getParentFolder() {
        return (Folder) this.getParent();
    }

    @Override
    public List<String> getUniqueId() {
        // A parent is required, since a null parent throws NullPointerException here; copying the
        // list keeps the parent's own list unchanged. Example: parent ["A"] and id 7 give ["A",
        // "Folder-7"], and an unsaved folder gives "Folder-null".
        List<String> uid = new ArrayList<String>(getParent().getUniqueId());
        uid.add(CLASS_ID.concat("-") + this.getId());
        return uid;
    }

}
