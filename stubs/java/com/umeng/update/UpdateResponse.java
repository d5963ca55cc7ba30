// Stand-in for Umeng update's UpdateResponse: the stand-in never has a new version to describe.
package com.umeng.update;

public class UpdateResponse {
}
