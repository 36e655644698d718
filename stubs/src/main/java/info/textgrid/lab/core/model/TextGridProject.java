package info.textgrid.lab.core.model;

/**
 * Stands in for TextGridLab's TextGridProject, a project of the TextGrid repository that new
 * objects are created in. The digilib plug-in only passes it on.
 */
public class TextGridProject {

}
